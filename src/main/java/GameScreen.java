/*
 * Runs one play session: it loads the sprite images, lays out a 3x3 grid of cells with side
 * panels, then steps a state machine on each update call and draws a matching overlay in paint.
 * The constructor steps must run in order, because each one reads sizes or clip bounds set by the
 * step before it. Notes spawn on a seeded timer, and a new background wave of Effect2 objects
 * replaces the old one every five seconds. The score, combo and move counters are static, so
 * sprites and the result text read the same values. State 0 resets, 3 plays an intro, 1 is play, 4
 * shows the result and 2 tears the screen down.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Screen2 {
    /**
     * These layout positions are written only by initLayout; panelX ends up as the horizontal
     * centre of the 3x3 grid.
     */
    public static int panelX = 0;
    public static int barLeft = 0;
    public static int barTop = 0;
    public static int titleX = 0;
    public static int percentX = 0;
    public static int topMargin = 0;
    public static int scoreX = 0;
    public static int scoreY = 0;
    public static int indicatorX = 0;
    public static int indicatorY = 0;
    public static int targetFps = 60;
    public static int startLevel = 5;
    /**
     * Scale for progressPercent; the percent frame step in update is maxProgress divided by the
     * number of percent images, which is 20 with the five images loaded.
     */
    public static int maxProgress = 100;
    /**
     * Length of the intro in state 3, in ms; paint splits it into three equal prompt phases.
     */
    public static int introDelay = 2500;
    public static GameScreen instance;
    public SpriteImage[] panelImages;
    public SpriteImage[] scoreImages;
    public SpriteImage[] numberImages;
    public SpriteImage[] percentImages;
    public SpriteImage[] indicatorImages;
    public SpriteImage[] birdImages;
    public SpriteImage[] feedbackImages;
    public SpriteImage[] bgTileImages;
    public SpriteImage[] comboImages;
    public SpriteImage[] noteImages;
    public SpriteImage[] hitZoneImages;
    public Note[] cells;
    /**
     * Replaced in initNotesAndBird, which the constructor calls before any note can spawn.
     */
    public Random random = new Random(1);
    /**
     * The current background wave; spawnWave and the end-of-run code set every element's state to
     * 2 before replacing this vector.
     */
    public Vector particles = new Vector();
    public Vector sprites;
    public Sprite scoreSprite;
    public Note numberSprite;
    public Sprite indicatorSprite;
    public Sprite percentSprite;
    public Sprite birdSprite;
    public Sprite comboSprite;
    public Note hitZoneSprite;
    public Effect2 resultEffect;
    /**
     * These are static so other classes can read them; the constructor zeroes score, movesMade and
     * comboCount, while state 0 zeroes all of them except score, so score carries across levels.
     */
    public static int score = 0;
    public static int movesMade = 0;
    public static int comboCount = 0;
    public static int bonus = 0;
    public static int progressPercent = 50;
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Screen state: 0 resets counters between levels, 3 runs the intro, 1 is play, 4 shows the
     * result and 2 tears the screen down; update switches on it.
     */
    public int state;
    public long lastWaveTime = MainCanvas.time;
    public long lastSpawnTime = MainCanvas.time;
    /**
     * Gap in ms between spawned notes; levelUp lowers it by 75, down to a floor of 400.
     */
    public long spawnInterval = 1300;
    public long spawnIntervalB = 700;
    public long startTime = 0;
    public int frameCount = 0;
    public int idleCount = 0;
    public int lastType;
    public int maxMoves = 10;
    /**
     * Notes still to spawn this level; spawnNote stops at 0 and levelUp refills it to maxMoves.
     */
    public int movesLeft = maxMoves;
    public int noteSpeed = 2600;
    public int level = 1;
    public int targetPercent = 50;
    public int extraCounter = 0;
    /**
     * When set, the result screen shows a single wrapped message instead of the score lines.
     */
    public static boolean sending = false;
    /**
     * paused only stops new waves in state 1; menuOpen also stops sprite ticks and draws the pause
     * menu.
     */
    public boolean paused;
    public boolean menuOpen;
    /**
     * failed is set in state 4 when progressPercent misses targetPercent; advanced makes name
     * entry open only once, and the next key then returns to the main menu.
     */
    public boolean failed;
    public boolean advanced;
    
    /**
     * loadIndex must come before any SpriteImage reads a resource, initLayout needs the image
     * sizes, and initNotesAndBird needs the clip bounds that initLayout sets. A failed loadIndex
     * is only printed, and construction goes on.
     */
    public GameScreen() {
        try {
            ResourceMidlet.loadIndex("/resource1.pak");
        } catch (Exception e) {
            e.printStackTrace();
        }
        score = 0;
        super.phase = 2;
        instance = this;
        movesMade = 0;
        comboCount = 0;
        this.state = 0;
        loadImages();
        initLayout();
        initNotesAndBird();
        // Runs once every sprite has been built and queued by its constructor, before the first
        // update.
        flushPending();
        ResourceMidlet.closeStream();
    }
    
    /**
     * The next update acts on state 2: it clears all lists and swaps in a LoadingScreen.
     */
    public void stopGame() {
        SoundPlayer.stopMusic();
        this.state = 2;
    }
    
    public void initLayout() {
        this.sprites = new Vector();
        // panelX is the centre of a grid three cells wide, where each cell is one image width plus
        // a 1 pixel gap, kept 2 pixels from the right edge. For a 176 pixel screen and 15 pixel
        // cells, (16 * 3) / 2 = 24, so panelX = 150 and barLeft = 126, which gives a grid from 126
        // to 174.
        panelX = MainCanvas.width - ((this.panelImages[0].width + 1) * 3) / 2 - 2;
        barLeft = panelX - ((this.panelImages[0].width + 1) * 3) / 2;
        // The grid sits 1 pixel above the bottom edge and is three rows of image height plus 1
        // tall.
        barTop = MainCanvas.height - (this.panelImages[0].height + 1) * 3 - 1;
        this.cells = new Note[9];
        titleX = barLeft / 2;
        // This sprite is created but not added to sprites; the Sprite constructor already queues
        // it on the screen, as it also does for hitZoneSprite.
        this.comboSprite = new Note(this, this.comboImages, 80, 0, (MainCanvas.height - this.comboImages[0].height), 5);
        for (int cellIndex = 0; cellIndex < this.cells.length; cellIndex++) {
            // Cells fill row by row: index % 3 is the column and index / 3 the row, so cell 4 is
            // the centre and cells 1, 3, 5 and 7 are the edge middles.
            int xPos = (this.panelImages[0].width + 1) * (cellIndex % 3) + barLeft;
            int yPos = (this.panelImages[0].height + 1) * (cellIndex / 3) + barTop;
            this.cells[cellIndex] = new Note(this, this.panelImages, 10, xPos, yPos, 0);
            // The edge-middle cells 1, 3, 5 and 7 start on their own rotated panel frames. baseFrame
            // keeps the frame that levelUp restores.
            switch (cellIndex) {
                case 1:
                    this.cells[cellIndex].state2 = 1;
                    this.cells[cellIndex].frameIndex = 2;
                    this.cells[cellIndex].baseFrame = 2;
                    break;
                case 3:
                    this.cells[cellIndex].state2 = 3;
                    this.cells[cellIndex].frameIndex = 8;
                    this.cells[cellIndex].baseFrame = 8;
                    break;
                case 5:
                    this.cells[cellIndex].state2 = 5;
                    this.cells[cellIndex].frameIndex = 4;
                    this.cells[cellIndex].baseFrame = 4;
                    break;
                case 7:
                    this.cells[cellIndex].state2 = 7;
                    this.cells[cellIndex].frameIndex = 6;
                    this.cells[cellIndex].baseFrame = 6;
                    break;
            }
            this.sprites.addElement(this.cells[cellIndex]);
        }
        // The score, indicator and percent images are each centred on panelX and stacked down from
        // topMargin in the order percent, indicator, score.
        scoreX = panelX - this.scoreImages[0].width / 2;
        indicatorX = panelX - this.indicatorImages[0].width / 2;
        percentX = panelX - this.percentImages[0].width / 2;
        topMargin = 3;
        indicatorY = topMargin + this.percentImages[0].height + 3;
        scoreY = indicatorY + this.scoreImages[0].height + 9;
        this.scoreSprite = new Sprite(this, this.scoreImages, 10);
        this.scoreSprite.posX = scoreX;
        this.scoreSprite.posY = scoreY;
        this.sprites.addElement(this.scoreSprite);
        this.numberSprite = new Note(this, this.numberImages, 10, panelX, scoreY + this.scoreImages[0].height + 3, 2);
        this.sprites.addElement(this.numberSprite);
        this.hitZoneSprite = new Note(this, this.hitZoneImages, 50, titleX, 3, 6);
        this.indicatorSprite = new Sprite(this, this.indicatorImages, 10);
        this.indicatorSprite.posX = indicatorX;
        this.indicatorSprite.posY = indicatorY;
        this.sprites.addElement(this.indicatorSprite);
        this.percentSprite = new Sprite(this, this.percentImages, 10);
        this.sprites.addElement(this.percentSprite);
        this.percentSprite.posX = percentX;
        this.percentSprite.posY = topMargin;
        // Frame 2 is also the frame update shows while no move has been made.
        this.percentSprite.frameIndex = 2;
        // This works out to barLeft - 2, so waves are clipped to the area left of the grid. It
        // must be set before initNotesAndBird and spawnWave, which read the clip bounds.
        Effect2.clipRight = MainCanvas.width - (MainCanvas.width - barLeft) - 2;
        // The wave area ends 10 pixels below the top of the combo strip at the bottom of the
        // screen.
        Effect2.clipBottom = MainCanvas.height - this.comboImages[0].height + 10;
    }
    
    public void initNotesAndBird() {
        // The seed comes from the chosen sound entry, so note slots repeat the same sequence
        // each time that track is played.
        this.random = new Random(SoundPlayer.soundIds[SplashScreen.listIndex]);
        // The bird is centred horizontally between the left and right clip bounds and vertically
        // at half of clipBottom, and it stays hidden until the intro ends.
        this.birdSprite = new Effect(this, this.birdImages, 40, Effect2.clipLeft + (Effect2.clipRight - Effect2.clipLeft) / 2 - this.birdImages[0].width / 2, Effect2.clipBottom / 2 - this.birdImages[0].height / 2, SplashScreen.selectedIndex);
        this.birdSprite.visible = false;
    }
    
    /**
     * The result lies from 0xF000 up to 0xFFFFFF, since the remainder adds at most 0xFF0FFE to the
     * 0xF000 base.
     */
    public static int randomColor() {
        return Math.min(0xffffff, 0xF000 + Math.abs(MainCanvas.random.nextInt()) % 0xFF0FFF);
    }
    
    /**
     * Ends the current wave by setting each element's state to 2, then starts a new wave of a type
     * from 0 to 5. Because lastType starts at 0, the first wave is never type 0. Each new effect
     * gets the current time as startTime and a 5000 ms delay, matching the 5000 ms check in
     * update.
     */
    public void spawnWave() {
        this.lastWaveTime = MainCanvas.time;
        for (int particleIndex = 0; particleIndex < this.particles.size(); particleIndex++) {
            ((Effect2) this.particles.elementAt(particleIndex)).state = 2;
        }
        this.particles = new Vector();
        int previousType = this.lastType;
        // Draws again until the type changes, so two waves in a row never share a type.
        while (this.lastType == previousType) {
            this.lastType = Math.abs(MainCanvas.random.nextInt()) % 6;
        }
        Effect2 effectInstance = null;
        switch (this.lastType) {
            case 0:
                effectInstance = new Effect2(this, this.indicatorImages, 0, 0, 20, 5);
                effectInstance.frameWidth = Effect2.clipRight;
                effectInstance.frameHeight = Effect2.clipBottom;
                effectInstance.speed = 5;
                effectInstance.cycle = 5;
                effectInstance.state = 0;
                effectInstance.fadeStep = 4;
                effectInstance.trailLength = 30;
                effectInstance.nextColour = randomColor();
                effectInstance.colour = effectInstance.nextColour;
                effectInstance.startTime = MainCanvas.time;
                effectInstance.delay = 5000;
                this.particles.addElement(effectInstance);
                break;
            case 1:
                effectInstance = new Effect2(this, this.indicatorImages, 0, 0, 0, 3);
                effectInstance.frameWidth = Effect2.clipRight;
                effectInstance.frameHeight = Effect2.clipBottom;
                effectInstance.state = 0;
                effectInstance.fadeStep = 40;
                effectInstance.nextColour = randomColor();
                // Types 1, 2, 4 and 5 start at colour 0 with a random nextColour, while types 0
                // and 3 start already at their nextColour.
                effectInstance.colour = 0;
                effectInstance.startTime = MainCanvas.time;
                effectInstance.delay = 5000;
                this.particles.addElement(effectInstance);
                break;
            case 2:
                effectInstance = new Effect2(this, this.indicatorImages, 0, 0, 0, 2);
                effectInstance.frameWidth = Effect2.clipRight;
                effectInstance.frameHeight = Effect2.clipBottom;
                effectInstance.state = 0;
                effectInstance.fadeStep = 40;
                effectInstance.nextColour = randomColor();
                effectInstance.colour = 0;
                effectInstance.startTime = MainCanvas.time;
                effectInstance.delay = 5000;
                this.particles.addElement(effectInstance);
                break;
            case 3:
                for (int ringIndex = 0; ringIndex < 5; ringIndex++) {
                    // Five rings share the centre of the clip area and grow by 10 each, from 20 to
                    // 60 pixels across.
                    effectInstance = new Effect2(this, this.indicatorImages, 0, (Effect2.clipRight - Effect2.clipLeft) / 2, (Effect2.clipBottom - Effect2.clipTop) / 2, 6);
                    effectInstance.frameWidth = (ringIndex * 10) + 20;
                    effectInstance.frameHeight = (ringIndex * 10) + 20;
                    // alternate rings spin in opposite directions
                    if (ringIndex % 2 == 0) {
                        effectInstance.speed = 8;
                    } else {
                        effectInstance.speed = -8;
                        effectInstance.angle2 = 360;
                    }
                    effectInstance.state = 0;
                    effectInstance.fadeStep = 40;
                    effectInstance.dotSize = 6;
                    effectInstance.nextColour = randomColor();
                    effectInstance.colour = effectInstance.nextColour;
                    effectInstance.startTime = MainCanvas.time;
                    effectInstance.delay = 5000;
                    this.particles.addElement(effectInstance);
                }
                break;
            case 4:
                effectInstance = new Effect2(this, this.indicatorImages, 0, (Effect2.clipRight - Effect2.clipLeft) / 2, (Effect2.clipBottom - Effect2.clipTop) / 2, 6);
                effectInstance.frameWidth = 40;
                effectInstance.frameHeight = 40;
                effectInstance.speed = 8;
                effectInstance.angle2 = 360;
                effectInstance.cycle = 4;
                effectInstance.dotSize = 20;
                effectInstance.state = 0;
                effectInstance.fadeStep = 40;
                effectInstance.nextColour = randomColor();
                effectInstance.colour = 0;
                effectInstance.fading = true;
                effectInstance.startTime = MainCanvas.time;
                effectInstance.delay = 5000;
                this.particles.addElement(effectInstance);
                break;
            case 5:
                // Type 5 is the only wave drawn from the background tile image instead of the
                // indicator image.
                effectInstance = new Effect2(this, this.bgTileImages, 0, 0, 0, 7);
                effectInstance.frameWidth = 40;
                effectInstance.frameHeight = 40;
                effectInstance.speed = 4;
                effectInstance.angle2 = 360;
                effectInstance.cycle = 4;
                effectInstance.dotSize = 20;
                effectInstance.state = 0;
                effectInstance.fadeStep = 40;
                effectInstance.nextColour = randomColor();
                effectInstance.colour = 0;
                effectInstance.fading = true;
                effectInstance.startTime = MainCanvas.time;
                effectInstance.delay = 5000;
                this.particles.addElement(effectInstance);
                break;
        }
    }
    
    /**
     * Draws value digit by digit, and each digit advances the cursor by its image width minus 1,
     * so neighbours overlap by one pixel. If bit 0 of align is set, a first pass sums the widths
     * and the number starts half that total left of xPos, which centres it: three 8 pixel digits
     * give 3 * 7 = 21 and a start of -10. Any character that is not a digit, such as the minus
     * sign, uses image 10.
     */
    public static void drawNumber(Graphics surface, SpriteImage[] digitImages, int value, int xPos, int yPos, int align) {
        String valueString = "" + value;
        int totalWidth = 0;
        int cursorX = 0;
        int kerning = 1;
        if ((align & 0x1) != 0) {
            for (int charIndex = 0; charIndex < valueString.length(); charIndex++) {
                int digitValue = 10;
                try {
                    digitValue = Integer.parseInt(valueString.substring(charIndex, charIndex + 1));
                } catch (Exception ex) {
                }
                totalWidth += (digitImages[digitValue].width - kerning);
            }
            cursorX = -(totalWidth >> 1);
        }
        for (int charIndex = 0; charIndex < valueString.length(); charIndex++) {
            int digitValue = 10;
            try {
                digitValue = Integer.parseInt(valueString.substring(charIndex, charIndex + 1));
            } catch (Exception ex) {
            }
            digitImages[digitValue].draw(surface, xPos + cursorX, yPos, 0);
            cursorX += (digitImages[digitValue].width - kerning);
        }
    }
    
    /**
     * If a file fails to load, loading stops at that file and the exception is only printed;
     * arrays already filled keep their images and the rest stay null.
     */
    public void loadImages() {
        try {
            this.birdImages = new SpriteImage[10];
            for (int imgIndex = 0; imgIndex < this.birdImages.length; imgIndex++) {
                if (imgIndex > 4) {
                    // second half are horizontally flipped copies of the first half
                    this.birdImages[imgIndex] = new SpriteImage(birdImages[imgIndex - 5], DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    // The bird frames and the tile image are picked by SplashScreen.selectedIndex,
                    // so each selection has its own set.
                    this.birdImages[imgIndex] = new SpriteImage("00" + Effect.soundKeys[SplashScreen.selectedIndex] + "." + imgIndex + ".png");
                }
            }
            this.bgTileImages = new SpriteImage[1];
            this.bgTileImages[0] = new SpriteImage("01bgtile." + SplashScreen.selectedIndex + ".png");
            this.numberImages = new SpriteImage[11];
            for (int numIndex = 0; numIndex < this.numberImages.length - 1; numIndex++) {
                this.numberImages[numIndex] = new SpriteImage("02number." + numIndex + ".png");
            }
            // Index 10 is the fallback glyph that drawNumber uses for non-digit characters.
            this.numberImages[10] = new SpriteImage("02number.910.png");
            this.feedbackImages = new SpriteImage[2];
            this.feedbackImages[0] = new SpriteImage("03panel.feedback.0.png");
            this.feedbackImages[1] = new SpriteImage("03panel.feedback.1.png");
            this.panelImages = new SpriteImage[10];
            this.panelImages[0] = new SpriteImage("04panel.0.png");
            this.panelImages[1] = new SpriteImage("04panel.1.png");
            this.panelImages[2] = new SpriteImage("04panel.2.png");
            this.panelImages[3] = new SpriteImage("04panel.3.png");
            // Entries 4 to 9 share the images of entries 2 and 3 with a rotation of 270, 180 or
            // 90, which SpriteImage.draw later passes to DirectGraphics; the edge-middle cells in
            // initLayout use frames 2, 4, 6 and 8.
            this.panelImages[4] = new SpriteImage((panelImages[2]), 270);
            this.panelImages[5] = new SpriteImage((panelImages[3]), 270);
            this.panelImages[6] = new SpriteImage((panelImages[2]), 180);
            this.panelImages[7] = new SpriteImage((panelImages[3]), 180);
            this.panelImages[8] = new SpriteImage((panelImages[2]), 90);
            this.panelImages[9] = new SpriteImage((panelImages[3]), 90);
            this.scoreImages = new SpriteImage[1];
            this.scoreImages[0] = new SpriteImage("05score.png");
            this.indicatorImages = new SpriteImage[1];
            this.indicatorImages[0] = new SpriteImage("06indicator.0.png");
            this.comboImages = new SpriteImage[1];
            this.comboImages[0] = new SpriteImage("07combo.png");
            this.percentImages = new SpriteImage[5];
            for (int imgIndex = 0; imgIndex < this.percentImages.length; imgIndex++) {
                this.percentImages[imgIndex] = new SpriteImage("08per.text." + imgIndex + ".png");
            }
            this.hitZoneImages = new SpriteImage[1];
            this.hitZoneImages[0] = new SpriteImage("09smallpanel.png");
            this.noteImages = new SpriteImage[4];
            for (int imgIndex = 0; imgIndex < this.noteImages.length; imgIndex++) {
                this.noteImages[imgIndex] = new SpriteImage("10small." + imgIndex + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Moves each 8-bit channel of colorB toward the same channel of colorA by up to amount,
     * stopping at colorA's value, so feeding the result back in as colorB steps it to colorA. With
     * amount 40, red A 0x80 and red B 0x20 give 0x20 + 40 = 0x48; with B at 0x70 the sum would
     * pass 0x80, so it is held at 0x80. Equal channels stay as they are, and any alpha bits are
     * dropped.
     */
    public static int blendColor(int colorA, int colorB, int amount) {
        int redA = (colorA >> 16) & 0xFF;
        int greenA = (colorA >> 8) & 0xFF;
        int blueA = colorA & 0xFF;
        int outRed = redA;
        int outGreen = greenA;
        int outBlue = blueA;
        int redB = (colorB >> 16) & 0xFF;
        int greenB = (colorB >> 8) & 0xFF;
        int blueB = colorB & 0xFF;
        if (redB < redA) {
            outRed = Math.min(redA, redB + amount);
        } else if (redB > redA) {
            outRed = Math.max(redA, redB - amount);
        }
        if (greenB < greenA) {
            outGreen = Math.min(greenA, greenB + amount);
        } else if (greenB > greenA) {
            outGreen = Math.max(greenA, greenB - amount);
        }
        if (blueB < blueA) {
            outBlue = Math.min(blueA, blueB + amount);
        } else if (blueB > blueA) {
            outBlue = Math.max(blueA, blueB - amount);
        }
        return outRed << 16 | outGreen << 8 | outBlue;
    }
    
    /**
     * Spawns at most one note every spawnInterval ms, and only while movesLeft is above 0. The
     * slot is always chosen from 0 to 3, matching the four noteImages frames.
     */
    public void spawnNote() {
        if (MainCanvas.time - this.lastSpawnTime >= this.spawnInterval && this.movesLeft > 0) {
            this.movesLeft--;
            this.lastSpawnTime = MainCanvas.time;
            int slotIndex = Math.abs(this.random.nextInt()) % 4;
            // The note is not kept here, because the Sprite constructor queues it on the screen;
            // it takes its speed from the current noteSpeed.
            Sprite noteSprite = new Note(this, this.noteImages, 70, -5, 3, 7);
            noteSprite.speed = this.noteSpeed;
            noteSprite.frameIndex = slotIndex;
        }
    }
    
    /**
     * Resets the cells to their starting frames and makes the game harder: 10 more moves, shorter
     * spawn gaps with a floor of 400 ms, faster notes with a cap of 3500, and a target that
     * rises by 10 up to 90%.
     */
    public void levelUp() {
        for (int cellIndex = 0; cellIndex < this.cells.length; cellIndex++) {
            this.cells[cellIndex].litTimer = 0;
            this.cells[cellIndex].frameIndex = this.cells[cellIndex].baseFrame;
        }
        this.level++;
        this.maxMoves += 10;
        this.movesLeft = this.maxMoves;
        // From 1300 ms it takes 12 level-ups (12 * 75 = 900) to reach the 400 floor.
        this.spawnInterval = Math.max(400, this.spawnInterval - 75);
        this.spawnIntervalB = Math.max(400, this.spawnIntervalB - 45);
        // From 2600, the fourth level-up would give 3600, so it is held at 3500.
        this.noteSpeed = Math.min(3500, this.noteSpeed + 250);
        // From 50, the target reaches 90 after four level-ups.
        this.targetPercent = Math.min(90, this.targetPercent + 10);
    }
    
    /**
     * Runs one frame: it applies the pause rules, flushes queued sprite changes, steps the state
     * machine, ticks every screen object unless the menu is open, and repaints unless the screen
     * is being torn down.
     */
    public void update() {
        if (!Screen2.game.isShown()) {
            // Whenever the game canvas is not shown, the pause menu opens, which also stops the
            // sprite ticks below.
            this.menuOpen = true;
        }
        if (this.menuOpen && this.state == 1) {
            // While the menu is open during play, MainCanvas.time is set back to lastTime, so the
            // note spawn and wave timers below compare against lastTime instead of the advancing
            // clock.
            MainCanvas.time = MainCanvas.lastTime;
        }
        flushPending();
        switch (this.state) {
            case 0:
                progressPercent = 50;
                this.birdSprite.visible = false;
                Note.combo = 0;
                MainCanvas.keyState = 0;
                movesMade = 0;
                comboCount = 0;
                bonus = 0;
                // State 0 waits here until resultEffect is null, then levels up only if some score
                // was made and starts the intro. On the first pass score is still 0, so level 1 is
                // played without a level-up.
                if (this.resultEffect == null) {
                    if (score != 0) {
                        levelUp();
                    }
                    this.state = 3;
                    this.startTime = MainCanvas.time;
                }
                break;
            case 1:
                spawnNote();
                this.numberSprite.targetScore = score;
                if (movesMade == this.maxMoves) {
                    // A run with every move in combo earns 10000 times the level, and shownScore
                    // is set as well, so the displayed number jumps straight to the new score.
                    if (comboCount == movesMade) {
                        score += 10000 * level;
                        this.numberSprite.targetScore = score;
                        this.numberSprite.shownScore = score;
                    }
                    this.state = 4;
                    for (int particleIndex = 0; particleIndex < this.particles.size(); particleIndex++) {
                        ((Effect2) this.particles.elementAt(particleIndex)).state = 2;
                    }
                    this.particles = new Vector();
                    this.resultEffect = new Effect2(this, this.comboImages, 100, 0, 0, 8);
                    this.resultEffect.state = 0;
                    this.resultEffect.frameWidth = 16;
                    this.resultEffect.frameHeight = 16;
                }
                // Key bit 0x1000 toggles the pause menu and 0x40 leaves for the main menu;
                // keyState is cleared so that one press acts only once.
                if ((MainCanvas.keyState & 0x1000) != 0) {
                    this.menuOpen = !this.menuOpen;
                    MainCanvas.keyState = 0;
                }
                if ((MainCanvas.keyState & 0x40) != 0) {
                    MainCanvas.keyState = 0;
                    Screen2.game.display.setCurrent(MainCanvas.mainMenu);
                }
                // progressPercent is comboCount / movesMade in fixed point with 10 fraction bits,
                // scaled to 100 and clamped to 0..100, so 7 combos in 10 moves give 70.
                progressPercent = Math.min(maxProgress, Math.max(0, FixedMath.fixedMul(maxProgress << Sprite.shift, FixedMath.fixedDiv((comboCount << Sprite.shift), (movesMade << Sprite.shift))) >> Sprite.shift));
                // With five images the step is 100 / 5 = 20 and the frame is capped at 3, so 70
                // percent shows frame 3, 35 percent shows frame 1, and only a full 100 shows the
                // last frame, 4.
                this.percentSprite.frameIndex = Math.min(this.percentImages.length - 2, progressPercent / (maxProgress / this.percentImages.length));
                if (progressPercent == maxProgress) {
                    this.percentSprite.frameIndex = this.percentImages.length - 1;
                } else if (movesMade == 0) {
                    this.percentSprite.frameIndex = 2;
                }
                // Starts a new wave every 5000 ms unless paused.
                if (!this.paused && MainCanvas.time - this.lastWaveTime > 5000L) {
                    spawnWave();
                }
                break;
            case 2:
                clearAll();
                Screen2.game.screen = new LoadingScreen(2);
                break;
            case 3:
                long elapsedTime = MainCanvas.time - this.startTime;
                // The intro lasts introDelay ms, or ends sooner on any key press. Music and note
                // timing start from this point.
                if (elapsedTime >= introDelay || MainCanvas.keyState != 0) {
                    spawnWave();
                    this.state = 1;
                    this.lastSpawnTime = MainCanvas.time;
                    this.birdSprite.visible = true;
                    SoundPlayer.playMusic(SplashScreen.listIndex);
                }
                break;
            case 4:
                // This is checked on every frame of state 4, so failed is set as soon as the
                // result shows and stays set.
                if (progressPercent < this.targetPercent) {
                    this.failed = true;
                }
                // Keys count only once resultEffect reports state 1. A pass stops the music and
                // returns to state 0 for the next level; a failure opens name entry on the first
                // key and the main menu on the next.
                if (this.resultEffect.state == 1 && MainCanvas.keyState != 0) {
                    MainCanvas.keyState = 0;
                    if (!this.failed) {
                        SoundPlayer.stopMusic();
                        this.state = 0;
                        this.resultEffect.state = 2;
                        this.resultEffect.wipeStep = 0;
                    } else if (!this.advanced) {
                        this.advanced = true;
                        Screen2.game.showNameEntry();
                    } else {
                        Screen2.game.display.setCurrent(MainCanvas.mainMenu);
                    }
                }
                break;
        }
        if (!this.menuOpen) {
            for (int spriteIndex = 0; spriteIndex < Screen2.screenObjects.size(); spriteIndex++) {
                Sprite screenObject = (Sprite) Screen2.screenObjects.elementAt(spriteIndex);
                // Each object gets its own zOrder as the layer argument, and frameCount advances
                // only on frames where the menu is closed.
                screenObject.onTick(screenObject.zOrder());
            }
            
            this.frameCount++;
        }
        // No repaint after state 2, because clearAll has already cleared Sprite.screen and the
        // lists.
        if (this.state != 2) {
            Screen2.game.repaint();
            Screen2.game.serviceRepaints();
        }
    }
    
    /**
     * Swaps every shared list for an empty vector and drops the static links to this screen, so
     * the next screen starts with no leftover sprites.
     */
    public void clearAll() {
        Screen2.screenObjects = new Vector();
        this.particles = new Vector();
        MainCanvas.sprites = new Vector();
        Screen2.pendingAdds = new Vector();
        Screen2.pendingRemoves = new Vector();
        instance = null;
        Sprite.screen = null;
    }
    
    public void drawIndicator(Graphics surface) {
        // The horizontal fill is the combo ratio applied to the indicator's inner width, 1 pixel
        // inside its border.
        int availableWidth = this.indicatorSprite.frameWidth - 2;
        int filledWidth = Math.min(availableWidth, Math.max(0, FixedMath.fixedMul(availableWidth << Sprite.shift, FixedMath.fixedDiv((comboCount << Sprite.shift), (movesMade << Sprite.shift))) >> Sprite.shift));
        surface.fillRect(this.indicatorSprite.posX + 1, this.indicatorSprite.posY + 1, filledWidth, this.indicatorSprite.frameHeight - 2);
        // The vertical bar at the left edge shows the moves left: with maxMoves 10 and movesMade 4
        // it fills 6 / 10 of the height from y 18 down to the combo strip.
        int barTotalWidth = 4;
        int barX = 1;
        int barY = 18;
        int maxHeight = MainCanvas.height - this.comboImages[0].height - barY;
        int filledHeight = Math.min(maxHeight, Math.max(0, FixedMath.fixedMul(maxHeight << Sprite.shift, FixedMath.fixedDiv(((maxMoves - movesMade) << Sprite.shift), (maxMoves << Sprite.shift))) >> Sprite.shift));
        surface.fillRect(barX, barY, barTotalWidth, filledHeight);
        // The outline is drawn in black, and the colour stays 0 after the call returns.
        surface.setColor(0);
        surface.drawRect(barX, barY, barTotalWidth, filledHeight);
    }
    
    public void paint(Graphics surface) {
        // Clears the screen to black and draws all sprites, then adds the overlay for the current
        // state: the bars and pause menu in play, a prompt during the intro, and the result lines
        // after a run.
        surface.setColor(0);
        surface.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        Screen2.game.paintSprites(surface, 0, 0);
        switch (this.state) {
            case 1:
                surface.setColor(0xf8f400);
                drawIndicator(surface);
                if (this.menuOpen) {
                    surface.setFont(titleFont);
                    String[] menuItems = new String[]{TextResources.getText(19), TextResources.getText(47), TextResources.getText(48)};
                    // Lines are stacked so the middle one is centred: startY moves up by (count /
                    // 2) gaps, which is one gap for three lines and two for five.
                    int menuStartY = MainCanvas.height / 2 - titleFont.getHeight() / 2;
                    int lineGap = titleFont.getHeight() + 6;
                    int menuStartYCopy = menuStartY - menuItems.length / 2 * lineGap;
                    for (int menuIndex = 0; menuIndex < menuItems.length; menuIndex++) {
                        MainCanvas.drawOutlinedString(surface, menuItems[menuIndex], MainCanvas.width / 2, menuStartYCopy, Graphics.HCENTER | Graphics.TOP, 0, 0xffffff);
                        menuStartYCopy += lineGap;
                    }
                }
                break;
            case 3:
                surface.setColor(0xffffff);
                surface.setFont(titleFont);
                long elapsedTime = MainCanvas.time - this.startTime;
                // The intro prompt changes every introDelay / 3 ms; with 2500 that is 833, so text
                // 20 shows up to 833 ms, text 25 up to 1666 ms, and text 26 after that.
                String lvlPrompt = (elapsedTime <= introDelay / 3) ? TextResources.getText(20) : ((elapsedTime >= introDelay / 3 && elapsedTime <= introDelay / 3 * 2) ? TextResources.getText(25) : TextResources.getText(26));
                surface.drawString(lvlPrompt, titleX, (MainCanvas.height - this.comboImages[0].height) / 2, Graphics.HCENTER | Graphics.TOP);
                break;
            case 4:
                if (this.resultEffect.state == 1) {
                    String[] resultMenuItems;
                    surface.setFont(titleFont);
                    int menuSize = 3;
                    if (sending) {
                        resultMenuItems = MainCanvas.wrapText(TextResources.getText(39), 100, titleFont);
                    } else if (movesMade == comboCount) {
                        menuSize = 3;
                        resultMenuItems = new String[menuSize];
                        resultMenuItems[0] = TextResources.replace(TextResources.getText(29), "%U", "" + level);
                        resultMenuItems[1] = TextResources.getText(27);
                        resultMenuItems[2] = TextResources.replace(TextResources.getText(28), "%U", "" + (10000 * level));
                    } else if (this.failed) {
                        menuSize = 5;
                        resultMenuItems = new String[menuSize];
                        resultMenuItems[0] = TextResources.getText(21);
                        resultMenuItems[1] = TextResources.replace(TextResources.getText(30), "%U", "" + progressPercent);
                        resultMenuItems[2] = TextResources.replace(TextResources.getText(31), "%U", "" + this.targetPercent);
                        resultMenuItems[3] = TextResources.replace(TextResources.getText(56), "%U", "" + level);
                        resultMenuItems[4] = TextResources.replace(TextResources.getText(57), "%U", "" + score);
                    } else {
                        menuSize = 3;
                        resultMenuItems = new String[menuSize];
                        resultMenuItems[0] = TextResources.replace(TextResources.getText(29), "%U", "" + level);
                        resultMenuItems[1] = TextResources.replace(TextResources.getText(30), "%U", "" + progressPercent);
                        resultMenuItems[2] = TextResources.replace(TextResources.getText(31), "%U", "" + this.targetPercent);
                    }
                    int menuStartY = MainCanvas.height / 2 - titleFont.getHeight() / 2;
                    int lineGap = titleFont.getHeight() + 6;
                    int menuStartYCopy = menuStartY - resultMenuItems.length / 2 * lineGap;
                    for (int menuIndex = 0; menuIndex < resultMenuItems.length; menuIndex++) {
                        MainCanvas.drawOutlinedString(surface, resultMenuItems[menuIndex], MainCanvas.width / 2, menuStartYCopy, Graphics.HCENTER | Graphics.TOP, 0, 0xffffff);
                        menuStartYCopy += lineGap;
                    }
                }
                break;
        }
    }
}
