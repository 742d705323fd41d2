/*
 * Coloured effects share one sprite class: the kind field picks the behaviour, and the state field
 * drives a small state machine for each kind. onTick advances colours, positions, angles or
 * counters once per tick. draw then renders the current state inside the rectangle held in the
 * static clip fields and restores the caller's clip afterwards. Kinds 2 and 3 create kind 1
 * rectangles or kind 4 circles as children and later push those children into state 2. The static
 * clip bounds are shared by every instance and feed the sizes and bounces of kinds 3, 5, 6 and 7.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Effect2 extends Sprite
{
    public static int baseColor;
    /**
     * Static clip rectangle shared by all instances: draw intersects with it, and kinds 3, 5 and 7
     * size or bounce against it. With all four left at zero, kind 3's growth is (0 - 15) / 10 =
     * -1, so its circles shrink instead of growing.
     */
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    /**
     * Per-tick velocities for kind 5. stepX and stepY move the head point (posX, posY), and the
     * Second pair move the other end (endX, endY). The x steps take their size from speed and the
     * y steps from cycle.
     */
    public int stepX;
    public int stepXSecond;
    public int stepY;
    public int stepYSecond;
    /**
     * Diameter of each of kind 6's eight dots, which are drawn centred on their point.
     */
    public int dotSize;
    public int endX;
    public int endY;
    public int kind;
    public int colour;
    public int nextColour;
    /**
     * State codes used across kinds: 4 is the constructor's idle state, in which draw paints
     * nothing; 6 waits until delay has passed since startTime and then moves to 0; 2 leads to
     * removal.
     */
    public int state;
    public int fadeStep;
    /**
     * Maximum number of entries kept in kind 5's trail vectors; once exceeded, the oldest entry at
     * index 0 is dropped.
     */
    public int trailLength;
    public int angle2;
    public int spin;
    public int wipeStep;
    /**
     * Four parallel vectors of boxed Integers, one entry per tick, holding both ends of each past
     * kind 5 line. They must stay the same length, so every add and remove touches all four.
     */
    public Vector trailX;
    public Vector trailY;
    public Vector trailEndX;
    public Vector trailEndY;
    /**
     * startTime and delay are compared against MainCanvas.time: a wait ends once the elapsed time
     * reaches delay.
     */
    public long startTime;
    public long delay;
    /**
     * Child effects created by kinds 2 and 3 in state 0; the parent keeps them here so it can set
     * their state later.
     */
    public Vector children;
    /**
     * Used by kind 6 only: when false, its colour is not blended toward nextColour.
     */
    public boolean fading;
    
    static {
        Effect2.baseColor = 15229979;
        Effect2.clipLeft = 0;
        Effect2.clipTop = 0;
        Effect2.clipRight = 0;
        Effect2.clipBottom = 0;
    }
    
    /**
     * Stores the pixel position and kind and starts in state 4, so nothing is drawn until other
     * code sets a different state.
     */
    public Effect2(final Screen2 owner, final SpriteImage[] frames, final int duration, final int posX, final int posY, final int kind) {
        super(owner, frames, duration);
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        // fixedX and fixedY hold the position in shifted fixed point, while posX and posY stay in whole
        // pixels.
        this.fixedX = posX << Sprite.shift;
        this.fixedY = posY << Sprite.shift;
        this.state = 4;
    }
    
    @Override
    public int zOrder() {
        return 0;
    }
    
    @Override
    public void onTick(final int n) {
        switch (this.kind) {
            case 1:
            case 4: {
                // Kinds 1 and 4 cycle 6, 0, 1, 5, 0. After the start delay, the colour is blended
                // toward nextColour until it matches, then toward 0 until it reaches 0, then back
                // again. nextColour is not changed here, so each rise returns to the same target.
                // State 2 blends to 0 and then removes the effect.
                switch (this.state) {
                    case 0: {
                        this.colour = GameScreen.blendColor(this.nextColour, this.colour, this.fadeStep);
                        // The fade ends only on exact equality, so it waits until blendColor
                        // returns nextColour itself.
                        if (this.colour == this.nextColour) {
                            this.state = 1;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.colour = GameScreen.blendColor(0, this.colour, this.fadeStep);
                        if (this.colour == 0) {
                            this.remove();
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.state = 5;
                        break;
                    }
                    case 5: {
                        this.colour = GameScreen.blendColor(0, this.colour, this.fadeStep);
                        if (this.colour == 0) {
                            this.state = 0;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (MainCanvas.time - this.startTime >= this.delay) {
                            this.state = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (this.state) {
                    // Builds ten concentric circles centred on the clip rectangle, each one growth
                    // pixels wider than the last. Example: a clip width of 240 gives growth (600 -
                    // 15) / 10 = 58, so sizes run 15, 73, 131 and so on up to 537.
                    case 0: {
                        this.children = new Vector();
                        final int count = 10;
                        int size = 15;
                        final int growth = ((Effect2.clipRight - Effect2.clipLeft) * 5 / 2 - size) / count;
                        final int centerX = Effect2.clipLeft + (Effect2.clipRight - Effect2.clipLeft) / 2;
                        final int centerY = Effect2.clipTop + (Effect2.clipBottom - Effect2.clipTop) / 2;
                        int circleIndex = 0;
                        while (true) {
                            if (circleIndex >= count) {
                                break;
                            }
                            // Each child is a kind 4 circle whose top-left corner is offset by
                            // half its size, so all circles share one centre. It waits in state 6
                            // for 150 more time units than the previous circle.
                            final Effect2 child = new Effect2(Sprite.screen, GameScreen.instance.indicatorImages, this.duration, centerX - size / 2, centerY - size / 2, 4);
                            child.nextColour = this.nextColour;
                            child.colour = this.colour;
                            child.fadeStep = this.fadeStep;
                            child.frameWidth = size;
                            child.frameHeight = size;
                            child.state = 6;
                            child.startTime = MainCanvas.time;
                            child.delay = circleIndex * 150;
                            this.children.addElement(child);
                            size += growth;
                            ++circleIndex;
                        }
                        this.state = 1;
                        break;
                    }
                    case 1: {
                        // Waits until delay has passed since startTime; the first wait uses
                        // whatever startTime and delay hold before the first tick.
                        if (MainCanvas.time - this.startTime >= this.delay) {
                            this.state = 5;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // Sends every current child into state 2, then returns to state 0 so a new
                        // set is built on the next tick with a fresh nextColour. State 0 replaces
                        // the vector, dropping the old children from it, and 5000 becomes the next
                        // wait.
                        for (int j = 0; j < this.children.size(); ++j) {
                            ((Effect2)this.children.elementAt(j)).state = 2;
                        }
                        this.state = 0;
                        // Picks the next target colour from a random int, using Math.abs and a
                        // modulus.
                        this.nextColour = Math.abs(MainCanvas.random.nextInt()) % 16777215;
                        this.startTime = MainCanvas.time;
                        this.delay = 5000L;
                        break;
                    }
                    case 2: {
                        // Ending: marks all children with state 2, then removes this parent
                        // through stopChild.
                        for (int k = 0; k < this.children.size(); ++k) {
                            ((Effect2)this.children.elementAt(k)).state = 2;
                        }
                        stopChild(this);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.state) {
                    case 0: {
                        // Splits the effect's frame into a 4 by 4 grid of kind 1 rectangles that
                        // start 100 time units apart in reading order. Example: a 200 by 160 frame
                        // gives 50 by 40 cells, and cellIndex 5 sits at column 5 % 4 = 1 and row 5
                        // / 4 = 1, at (posX + 50, posY + 40).
                        this.children = new Vector();
                        final int columns = 4;
                        final int rows = 4;
                        final int cellWidth = this.frameWidth / columns;
                        final int cellHeight = this.frameHeight / rows;
                        int cellIndex = 0;
                        while (true) {
                            if (cellIndex >= columns * rows) {
                                break;
                            }
                            final int cellX = cellWidth * (cellIndex % columns) + this.posX;
                            // Because rows equals columns here, cellIndex / rows gives the row
                            // number.
                            final int cellY = cellHeight * (cellIndex / rows) + this.posY;
                            final Effect2 child = new Effect2(Sprite.screen, GameScreen.instance.indicatorImages, this.duration, cellX, cellY, 1);
                            child.nextColour = this.nextColour;
                            child.colour = this.colour;
                            child.fadeStep = this.fadeStep;
                            child.frameWidth = cellWidth;
                            child.frameHeight = cellHeight;
                            child.state = 6;
                            child.startTime = MainCanvas.time;
                            child.delay = cellIndex * 100;
                            this.children.addElement(child);
                            ++cellIndex;
                        }
                        this.state = 1;
                        break;
                    }
                    case 1: {
                        if (MainCanvas.time - this.startTime >= this.delay) {
                            this.state = 5;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        for (int l = 0; l < this.children.size(); ++l) {
                            ((Effect2)this.children.elementAt(l)).state = 2;
                        }
                        this.state = 0;
                        this.nextColour = GameScreen.randomColor();
                        this.startTime = MainCanvas.time;
                        this.delay = 5000L;
                        break;
                    }
                    case 2: {
                        for (int m = 0; m < this.children.size(); ++m) {
                            ((Effect2)this.children.elementAt(m)).state = 2;
                        }
                        stopChild(this);
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (this.state) {
                    case 0: {
                        // Starts the two ends moving in opposite directions: the head at (posX,
                        // posY) and the tail at the frame's opposite corner. Each trail vector is
                        // seeded with that first line.
                        this.stepX = this.speed;
                        this.stepXSecond = -this.speed;
                        this.stepY = this.cycle;
                        this.stepYSecond = -this.cycle;
                        this.endX = this.posX + this.frameWidth;
                        this.endY = this.posY + this.frameHeight;
                        this.trailX = new Vector();
                        this.trailY = new Vector();
                        this.trailEndX = new Vector();
                        this.trailEndY = new Vector();
                        this.trailX.addElement(new Integer(this.posX));
                        this.trailY.addElement(new Integer(this.posY));
                        this.trailEndX.addElement(new Integer(this.endX));
                        this.trailEndY.addElement(new Integer(this.endY));
                        this.state = 1;
                        break;
                    }
                    case 1: {
                        // Each coordinate bounces off the clip edges on its own. A direction flips
                        // only once a point is at or past an edge, so a point can overshoot by up
                        // to one step before turning back.
                        if (this.posX <= Effect2.clipLeft) {
                            this.stepX = this.speed;
                        }
                        else if (this.posX >= Effect2.clipRight) {
                            this.stepX = -this.speed;
                        }
                        if (this.endX <= Effect2.clipLeft) {
                            this.stepXSecond = this.speed;
                        }
                        else if (this.endX >= Effect2.clipRight) {
                            this.stepXSecond = -this.speed;
                        }
                        if (this.posY <= Effect2.clipTop) {
                            this.stepY = this.cycle;
                        }
                        else if (this.posY >= Effect2.clipBottom) {
                            this.stepY = -this.cycle;
                        }
                        if (this.endY <= Effect2.clipTop) {
                            this.stepYSecond = this.cycle;
                        }
                        else if (this.endY >= Effect2.clipBottom) {
                            this.stepYSecond = -this.cycle;
                        }
                        this.posX += this.stepX;
                        this.posY += this.stepY;
                        this.endX += this.stepXSecond;
                        this.endY += this.stepYSecond;
                        this.trailX.addElement(new Integer(this.posX));
                        this.trailY.addElement(new Integer(this.posY));
                        this.trailEndX.addElement(new Integer(this.endX));
                        this.trailEndY.addElement(new Integer(this.endY));
                        // Trims from the front, so the vectors hold at most trailLength entries
                        // with the newest last.
                        if (this.trailX.size() > this.trailLength) {
                            this.trailX.removeElementAt(0);
                            this.trailY.removeElementAt(0);
                            this.trailEndX.removeElementAt(0);
                            this.trailEndY.removeElementAt(0);
                        }
                        // frameIndex serves as a tick counter here: it resets after passing 40, so
                        // a new random colour is picked every 41 ticks.
                        ++this.frameIndex;
                        if (this.frameIndex > 40) {
                            this.frameIndex = 0;
                            this.colour = GameScreen.randomColor();
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.remove();
                        break;
                    }
                    case 6: {
                        // After the delay, state 0 sets up the trail on the next tick.
                        if (MainCanvas.time - this.startTime >= this.delay) {
                            this.state = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (this.state) {
                    // Kind 6 is a rotating ring of eight dots. Its vertical radius frameHeight
                    // changes by cycle each tick and reverses once it passes twice frameWidth in
                    // either direction, so the ring flattens through zero into negative heights
                    // that mirror the dots vertically. Example: frameWidth 10 and cycle 3 reverse
                    // once frameHeight exceeds 20 or falls below -20.
                    case 0: {
                        if (this.fading) {
                            this.colour = GameScreen.blendColor(this.nextColour, this.colour, this.fadeStep);
                        }
                        // A new target is chosen whenever the colour matches it, so with fading on
                        // the colour keeps drifting between random colours.
                        if (this.colour == this.nextColour) {
                            this.nextColour = GameScreen.randomColor();
                        }
                        this.frameHeight += this.cycle;
                        if (this.frameHeight > this.frameWidth * 2) {
                            this.cycle = -this.cycle;
                        }
                        else if (this.frameHeight < -(this.frameWidth * 2)) {
                            this.cycle = -this.cycle;
                        }
                        // Negative angles get 360 added; growth past 360 is handled by the % 360
                        // applied wherever the angle is used.
                        if (this.angle2 < 0) {
                            this.angle2 = 360 + this.angle2;
                        }
                        this.angle2 += this.speed;
                        break;
                    }
                    case 2: {
                        this.remove();
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (this.state) {
                    // Kind 7 scrolls a tiled image. angle2 steps 10 degrees per tick, and spin
                    // accumulates offsetX scaled by the sine of angle2. offsetX advances by speed
                    // times that sine and offsetY by cycle times minus the cosine of spin, each
                    // wrapped with % to the tile size. Java's % keeps the sign, so an offset can
                    // be negative.
                    case 0: {
                        if (this.angle2 < 0) {
                            this.angle2 = 360 + this.angle2;
                        }
                        this.angle2 += 10;
                        // The << shift and >> shift pair turns a whole-pixel amount into fixed
                        // point for fixedMul and turns the product back into pixels.
                        this.spin += FixedMath.fixedMul(this.offsetX << Sprite.shift, FixedMath.sin(this.angle2 % 360)) >> Sprite.shift;
                        this.offsetX = (this.offsetX + (FixedMath.fixedMul(this.speed << Sprite.shift, FixedMath.sin(this.angle2 % 360)) >> Sprite.shift)) % this.frames[0].width;
                        this.offsetY = (this.offsetY + (FixedMath.fixedMul(this.cycle << Sprite.shift, -FixedMath.cos(this.spin % 360)) >> Sprite.shift)) % this.frames[0].height;
                        break;
                    }
                    case 2: {
                        this.remove();
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (this.state) {
                    // Kind 8 is a full-screen wipe. wipeStep counts ticks up to (max(width,
                    // height) / frameWidth) * 2. Example: a 240 by 320 screen with frameWidth 20
                    // gives 32.
                    case 0: {
                        ++this.wipeStep;
                        // The test is exact equality, so wipeStep must start below the target or
                        // it will never match.
                        if (this.wipeStep == Math.max(MainCanvas.width, MainCanvas.height) / this.frameWidth * 2) {
                            this.state = 1;
                            break;
                        }
                        break;
                    }
                    // State 2 counts the same number of ticks while draw uncovers the screen, then
                    // clears GameScreen's reference to this effect before removing it.
                    case 2: {
                        ++this.wipeStep;
                        if (this.wipeStep == Math.max(MainCanvas.width, MainCanvas.height) / this.frameWidth * 2) {
                            GameScreen.instance.resultEffect = null;
                            this.remove();
                            break;
                        }
                        break;
                    }
                    // State 1 keeps the screen fully covered and resets wipeStep. GameScreen resets
                    // it too when it starts the state 2 wipe, which a key can do before this tick.
                    case 1: {
                        this.wipeStep = 0;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Removes the given effect; kinds 2 and 3 call it on themselves after marking their children
     * with state 2.
     */
    public static void stopChild(final Effect2 effect2) {
        effect2.remove();
    }
    
    @Override
    public void draw(final Graphics graphics, final int dx, final int dy) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(Effect2.clipLeft, Effect2.clipTop, Effect2.clipRight - Effect2.clipLeft, Effect2.clipBottom - Effect2.clipTop);
        if (this.state == 4) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        switch (this.kind) {
            // Kind 1 fills its rectangle and then falls into the kind 2 and 3 case, which only
            // leaves the switch; kinds 2 and 3 draw nothing themselves.
            case 1: {
                graphics.setColor(this.colour);
                graphics.fillRect(this.posX + dx, this.posY + dy, this.frameWidth, this.frameHeight);
            }
            case 2:
            case 3: {
                break;
            }
            case 4: {
                graphics.setColor(this.colour);
                graphics.fillArc(this.posX + dx, this.posY + dy, this.frameWidth, this.frameHeight, 0, 360);
                break;
            }
            case 5: {
                int lineColour = this.colour;
                for (int j = this.trailX.size() - 1; j >= 0; --j) {
                    final int x1 = (Integer) this.trailX.elementAt(j);
                    final int y1 = (Integer) this.trailY.elementAt(j);
                    final int x2 = (Integer) this.trailEndX.elementAt(j);
                    final int y2 = (Integer) this.trailEndY.elementAt(j);
                    graphics.setColor(lineColour);
                    graphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
                    // Each older trail segment is darkened by one more blend step. The last index is
                    // the newest segment, the moving head, and gets the starting colour.
                    lineColour = GameScreen.blendColor(0, lineColour, this.fadeStep);
                }
                break;
            }
            case 6: {
                // Places eight dots 45 degrees apart, covering the full circle, on an ellipse with
                // horizontal radius frameWidth and vertical radius frameHeight around (posX,
                // posY). Using minus cosine for y puts angle 0 straight above the centre, since
                // screen y grows downward.
                int angle = this.angle2;
                final int step = 45;
                int k = 0;
                while (k < 8) {
                    final int dotX = FixedMath.fixedMul(this.frameWidth << Sprite.shift, FixedMath.sin(angle % 360)) >> Sprite.shift;
                    final int dotY = FixedMath.fixedMul(this.frameHeight << Sprite.shift, -FixedMath.cos(angle % 360)) >> Sprite.shift;
                    angle += step;
                    graphics.setColor(this.colour);
                    // A dot is skipped only when its top-left corner lies at or beyond the right
                    // or bottom clip edge. Dots past the left or top edge are still drawn and cut
                    // by the clip.
                    if (this.posX + dx + dotX - this.dotSize / 2 < Effect2.clipRight && this.posY + dy + dotY - this.dotSize / 2 < Effect2.clipBottom) {
                        graphics.fillArc(this.posX + dx + dotX - this.dotSize / 2, this.posY + dy + dotY - this.dotSize / 2, this.dotSize, this.dotSize, 0, 360);
                    }
                    ++k;
                }
                break;
            }
            case 7: {
                // Draws enough tiles to span the clip area plus three spare columns and rows,
                // starting one tile left of and above posX + offsetX and posY + offsetY. Example:
                // a 240-pixel-wide clip with 32-pixel tiles draws 240 / 32 + 3 = 10 columns.
                final int tilesX = (Effect2.clipRight - Effect2.clipLeft) / this.frames[0].width + 3;
                final int tilesY = (Effect2.clipBottom - Effect2.clipTop) / this.frames[0].height + 3;
                int l = 0;
                while (l < tilesX) {
                    int row = 0;
                    while (row < tilesY) {
                        this.frames[0].draw(graphics, this.posX + this.offsetX - this.frames[0].width + l * this.frames[0].width + dx, this.posY + this.offsetY - this.frames[0].height + row * this.frames[0].height + dy, 0);
                        ++row;
                    }
                    ++l;
                }
                break;
            }
            case 8: {
                // The wipe colour comes from the splash screen's selection, and the clip is opened
                // to the whole screen, so the wipe ignores the shared clip rectangle.
                final int color = Effect.colors[SplashScreen.selectedIndex];
                graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
                final int frameWidth = this.frameWidth;
                final int frameHeight = this.frameHeight;
                switch (this.state) {
                    case 0: {
                        // Draws a staircase: each row gets one fewer block than the row above,
                        // starting from wipeStep blocks.
                        int columns = this.wipeStep;
                        int row = 0;
                        // With 20 by 20 blocks on a 240 by 320 screen, the final wipeStep of 32
                        // gives row 15 a total of 17 blocks, more than the 12 columns, so the
                        // staircase covers the whole screen before state 1 fills it.
                        while (row < MainCanvas.height / frameHeight) {
                            int column = 0;
                            while (column < columns) {
                                graphics.setColor(color);
                                graphics.fillRect(column * frameWidth, row * frameHeight, frameWidth, frameHeight);
                                ++column;
                            }
                            // Stops after the row that gets one block; the test uses the value
                            // after decrementing. Example: wipeStep 3 gives rows of 3, 2 and 1
                            // blocks. With wipeStep 0 the count goes negative and the remaining
                            // rows draw nothing.
                            if (--columns == 0) {
                                break;
                            }
                            ++row;
                        }
                        break;
                    }
                    case 2: {
                        // The reverse of state 0: each row leaves its first start columns
                        // uncovered, one fewer than the row above and never below zero, so the
                        // uncovered area grows as a staircase from the top left as wipeStep rises.
                        // Example: wipeStep 3 leaves 3, 2, 1 and then 0 columns open on rows 0 to
                        // 3.
                        final int columnCount = MainCanvas.width / frameWidth;
                        int start = this.wipeStep;
                        int row = 0;
                        while (row < MainCanvas.height / frameHeight) {
                            int column = start;
                            while (column < columnCount) {
                                graphics.setColor(color);
                                graphics.fillRect(column * frameWidth, row * frameHeight, frameWidth, frameHeight);
                                ++column;
                            }
                            start = Math.max(0, start - 1);
                            ++row;
                        }
                        break;
                    }
                    case 1: {
                        graphics.setColor(color);
                        graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                        break;
                    }
                }
                break;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
