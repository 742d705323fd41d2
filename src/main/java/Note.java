import javax.microedition.lcdui.Graphics;

/**
 * The sprites of a level, by type: 0 a cell of the 3x3 key grid, 2 the score, 5 the combo,
 * 6 the hit zone and 7 a note sliding along the top row.
 */
public class Note extends Sprite {
    /**
     * Key bits of the cells, row by row: keys 1, 3, 7 and 9 in the corners, the arrows on the
     * edges and fire in the middle, as MainCanvas.keyPressed sets them.
     */
    public static final int[] cellKeys = {0x100, 2, 0x200, 8, 32, 16, 0x400, 4, 0x800};
    // ticks a pressed cell stays lit, and the zone shows its feedback
    public static final int litTicks = 4;
    public static int combo = 0;
    public int type;
    public int key;
    public int state2;
    public int baseFrame;
    public int litTimer;
    public int targetScore;
    public int shownScore;

    public Note(Screen2 owner, SpriteImage[] frames, int duration, int x, int y, int type) {
        super(owner, frames, duration);
        this.type = type;
        this.posX = x;
        this.posY = y;
        this.fixedX = x << Sprite.shift;
        if (type == 0) {
            // Column is (x - barLeft) / (frameWidth + 1), row likewise, with a 1-pixel gap between
            // cells. With frameWidth 20, x = barLeft + 42 and row 0 give cell 2, key 0x200. A cell
            // outside the grid overruns cellKeys.
            this.key = cellKeys[(x - GameScreen.barLeft) / (this.frameWidth + 1) + (y - GameScreen.barTop) / (this.frameHeight + 1) * 3];
        }
    }

    public void onTick(int layerIndex) {
        switch (this.type) {
            case 0:
                // Counts down only while lit; reaching 0 restores the unlit frame.
                if (this.litTimer > 0 && --this.litTimer == 0) {
                    this.frameIndex = this.baseFrame;
                }
                if ((MainCanvas.keyState & this.key) != 0) {
                    // the bit is cleared so one press is judged once
                    MainCanvas.keyState &= ~this.key;
                    this.frameIndex = this.baseFrame + 1;
                    this.litTimer = litTicks;
                    Note note = noteInZone();
                    if (note != null) {
                        // the arrow cell of slot s has state2 2 * s + 1
                        note.judge(this.state2 == 2 * note.frameIndex + 1);
                    }
                }
                break;
            case 2:
                if (this.shownScore < this.targetScore) {
                    // Eases towards the target by a quarter of the gap, at least 1, so it never
                    // overshoots. From 0 to 1900: 475, 831, 1098, and so on.
                    this.shownScore += Math.max(1, (this.targetScore - this.shownScore) / 4);
                } else {
                    // Also snaps down at once when the target falls below the shown value.
                    this.shownScore = this.targetScore;
                }
                break;
            case 6:
                if (this.litTimer > 0) {
                    this.litTimer--;
                }
                break;
            case 7:
                // Judged notes stop sliding while their removal is still pending.
                if (this.state != 0) {
                    break;
                }
                // fixedX is x << shift, so speed can move a note by fractions of a pixel per tick.
                this.fixedX += this.speed;
                this.posX = this.fixedX >> Sprite.shift;
                Note zone = GameScreen.instance.hitZoneSprite;
                // past the zone unjudged is a miss
                if (this.posX >= zone.posX + zone.frameWidth || this.posX > Effect2.clipRight) {
                    judge(false);
                }
                break;
        }
    }

    /**
     * The first unjudged note that overlaps the hit zone, or null.
     */
    public static Note noteInZone() {
        Note zone = GameScreen.instance.hitZoneSprite;
        for (int i = 0; i < Screen2.screenObjects.size(); i++) {
            Object o = Screen2.screenObjects.elementAt(i);
            if (o instanceof Note) {
                Note note = (Note) o;
                // Strict overlap: a note only touching the zone's edge is not in it. The first
                // match in list order wins.
                if (note.type == 7 && note.state == 0 && note.posX + note.frameWidth > zone.posX && note.posX < zone.posX + zone.frameWidth) {
                    return note;
                }
            }
        }
        return null;
    }

    /**
     * Counts the move, a hit also in the combo and the score, shows the feedback on the hit
     * zone, and removes the note.
     */
    public void judge(boolean hit) {
        // Set before remove, so noteInZone and the slide skip this note while it stays in
        // screenObjects until the removal takes effect.
        this.state = 1;
        GameScreen.movesMade++;
        if (hit) {
            GameScreen.comboCount++;
            combo++;
            // Each hit adds 100 times the new combo: the third hit in a row adds 300.
            GameScreen.score += 100 * combo;
        } else {
            combo = 0;
        }
        Note zone = GameScreen.instance.hitZoneSprite;
        // 0 after a hit and 1 after a miss; draw uses it to index feedbackImages.
        zone.state2 = hit ? 0 : 1;
        zone.litTimer = litTicks;
        remove();
    }

    public void draw(Graphics surface, int screenX, int screenY) {
        switch (this.type) {
            case 2:
                GameScreen.drawNumber(surface, this.frames, this.shownScore, this.posX + screenX, this.posY + screenY, 1);
                break;
            case 5:
                super.draw(surface, screenX, screenY);
                GameScreen.drawNumber(surface, GameScreen.instance.numberImages, combo, this.posX + this.frameWidth + 2 + screenX, this.posY + screenY, 0);
                break;
            case 6:
                super.draw(surface, screenX, screenY);
                if (this.litTimer > 0) {
                    GameScreen.instance.feedbackImages[this.state2].draw(surface, this.posX + screenX, this.posY + screenY, 0);
                }
                break;
            default:
                super.draw(surface, screenX, screenY);
        }
    }
}
