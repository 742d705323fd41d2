/*
 * Runs the title screen as a state machine driven by update and paint each frame. It first shows
 * any brand images for 1.5 s each, then slides four item sprites to the vertical centre while a
 * prompt blinks. Once all four are in place, a key press opens the main menu. In selection, the
 * player steps through the items; confirming sends the other three off-screen and opens a list of
 * tunes that play as they are highlighted. Confirming a tune fades the list to black and hands
 * over to a LoadingScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Screen2 {

	public int mode;
	public int frameCounter;
	public int fadeColor;
	public int flashColor;
	public Sprite[] menuItems;
	public SpriteImage[][] splashFrames;

	/**
	 * Static, and also used by paint and openList to index Effect.labels and Effect.colors, so it
	 * must stay within 0..3.
	 */
	public static int selectedIndex;
	public static int listIndex;
	public Sprite selectedItem;
	public int accentColor;
	public int textColor;
	public int rowColor;
	public int rowTextColor;


	public boolean ready;
	public boolean showLogo;
	public boolean blinkOn;
	public Image logo;
	public Image pressAnyImage;
	
	public static SplashScreen instance;
	
	/**
	 * 2 brand images, 1 intro slide-in, 3 item selection, 4 exit animation, 6 tune list, 7 list
	 * fade-out, 5 switch to the loading screen.
	 */
	public int state;
	public long lastSwitchTime;
	public int brandCount;
	public static Vector brandImages = new Vector();
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public SplashScreen(int mode) {
		lastSwitchTime = 0;
        this.mode = 0;
        frameCounter = 0;
        fadeColor = 0x000000;
        flashColor = 0xFFFFFF;
        accentColor = Effect2.baseColor;
        textColor = 0xFFFFFF;
        rowColor = GameScreen.blendColor(0x000000, accentColor, 50);
        rowTextColor = GameScreen.blendColor(0x000000, 0xFFFFFF, 50);

		this.ready = false;
		this.showLogo = true;
		this.blinkOn = false;

		this.phase = 1;
		this.mode = mode;
		
		instance = this;
		
		// Any failure here is printed and construction goes on, so fields set later in this block
		// may stay null.
		try {
			ResourceMidlet.loadIndex("/resource2.pak");
			
			//init items
			menuItems = new Sprite[4];
            //init splash frames
            splashFrames = new SpriteImage[4][1];
			for (int iItem = 0; iItem < splashFrames.length; iItem++) {


				//create item animation frames
                splashFrames[iItem][0] = new SpriteImage("00splash"+ iItem +".png");
				
				//create item
                menuItems[iItem] = new Sprite(this, splashFrames[iItem], 10);
            }

			layoutItems();
			
			
			byte[] data = ResourceMidlet.readResource("01logo.png");
			logo = Image.createImage(data, 0, data.length);
			
			data = ResourceMidlet.readResource("02press.any.png");
			pressAnyImage = Image.createImage(data, 0, data.length);
			
		} catch (Exception e2) {
			e2.printStackTrace();
		}

        //show header brandImages
		state = 2;


        //clear images
        brandImages = new Vector();
        if (mode != 1) {

            int index = 0;
            try {
                // Loads brand0.png, brand1.png, and so on until createImage throws for the first
                // missing index; brandCount counts the loaded ones, e.g. two files give 2.
                while (true) {
                    brandImages.addElement(Image.createImage("/brand" + index + ".png"));
                    index++;
                    brandCount++;
                }
            } catch (Exception e) {

            }
        }

		//if no images
		if (brandImages.size() < 1) {
			//hide brand images
			state = 1;
		}
		
		ResourceMidlet.closeStream();
		
		lastSwitchTime = System.currentTimeMillis();

		
		//skip the intro and go straight to item selection
		if (mode == 1) {
			ready = true;
			resetItems();
		}
	}
	
	/**
	 * Chains items left to right, each starting at the previous item's x plus width. Even items
	 * start above the screen and odd ones further down, e.g. with height 40: -120, 200, -280, 360.
	 * Each then moves 10 px per frame in state 1.
	 */
	public void layoutItems() {
		int spacing = 80;
		
		for (int i = 0; i < menuItems.length; i++) {
			
			menuItems[i].cycle = 10;
			
			//calculate position
			if (i != 0)
				menuItems[i].posX = menuItems[i-1].posX + menuItems[i-1].frameWidth;
			
			if (i % 2 == 0) {
				menuItems[i].posY = - (menuItems[i].frameHeight + spacing * (i + 1) );
			} else {
				menuItems[i].posY = menuItems[i].frameHeight + spacing * (i + 1) ;
			}
		}
		
		selectedItem = menuItems[0];
	}
	
	/**
	 * Puts all items at once in a centred row from x = 0, skipping the slide-in, and enters
	 * selection with item 0 highlighted.
	 */
	public void resetItems() {
		
		selectedIndex = 0;
		selectedItem = menuItems[selectedIndex];
		
		for (int i = 0; i < menuItems.length; i++) {
			//calculate position
			if (i != 0)
				menuItems[i].posX = menuItems[i-1].posX + menuItems[i-1].frameWidth;
			else
				menuItems[i].posX = 0;
			
			menuItems[i].posY = MainCanvas.height / 2 - menuItems[i].frameHeight / 2;
		}
		state = 3;
		updateItemStates();
	}
	
	/**
	 * The list opens on its first row, and the tune of that row starts playing.
	 */
	public void openList() {
		state = 6;
		listIndex = 0;
        SoundPlayer.playMusic(listIndex);
		// A white accent gets black text so the highlighted row stays readable.
		accentColor = Effect.colors[selectedIndex];
		rowColor = GameScreen.blendColor(0x000000, accentColor, 50);
		if (accentColor == 0xFFFFFF) {
			textColor = 0;
			rowTextColor = textColor;
		} else {
			textColor = 0xFFFFFF;
			rowTextColor = GameScreen.blendColor(0x000000, textColor, 50);
		}
	}
	
	/**
	 * Only the frame currently shown by each item is greyed or restored.
	 */
	public void updateItemStates() {
		//deactivate all menu items except the selected one
		for (int i = 0; i < menuItems.length; i++) {
			if (menuItems[i] != selectedItem) {
				menuItems[i].frames[menuItems[i].frameIndex].makeGrayscale();
			} else {
				menuItems[i].frames[menuItems[i].frameIndex].restoreColor();
			}
		}
	}
	
	public void update() {
		
		// Queued sprite changes are applied before anything reads the lists this frame.
		flushPending();
		
		frameCounter++;
		
		if (state == 2) {
			// Advances the brand slide after 1500 ms; at zero remaining the intro starts.
			if (System.currentTimeMillis() - lastSwitchTime >= 1500) {
				brandImages.removeElementAt(0);
				lastSwitchTime = System.currentTimeMillis();
				brandCount--;
				
				if (brandCount == 0) {
					state = 1;
				}
			}
		}
		
		// In the intro any key leaves once ready, and in any state bit 0x40 leaves once ready.
		if (ready && state == 1 && MainCanvas.keyState != 0) {
        	game.display.setCurrent(MainCanvas.mainMenu);
        } else if (ready && (MainCanvas.keyState & 0x40) != 0) {
        	game.display.setCurrent(MainCanvas.mainMenu);
        }

		switch (state) {
		
		case 1:
				//blink press any
				if (frameCounter % 3 == 0)
					blinkOn = !blinkOn;
				
				//check if all items are in proper position
				int count = 0;
				for (int i = 0; i < menuItems.length; i++) {
					//target position
					menuItems[i].target = MainCanvas.height / 2 - menuItems[i].frameHeight / 2;
					//increase position
					if(menuItems[i].posY < menuItems[i].target){
						menuItems[i].posY = Math.min(menuItems[i].posY + menuItems[i].cycle, menuItems[i].target );
					} 
					//decrease position
					else if (menuItems[i].posY > menuItems[i].target) {
						menuItems[i].posY = Math.max(menuItems[i].posY - menuItems[i].cycle, menuItems[i].target);
					} 
					else {
						count++;
					}
				}
				//if all items are in position, show logo and accept input
				if (count == 4) {
					showLogo = true;
					ready	= true;
				} else {
					ready = false;
					showLogo = false;	
				}
				break;
				
		case 3:
			showLogo = false;
			
			if ((MainCanvas.keyState & 0x08) != 0 || (MainCanvas.keyState & 0x02) != 0) {
                // Clearing the key state makes one press move exactly one step. Stepping back from
                // 0 wraps to 3, forward from 3 wraps to 0.
                MainCanvas.keyState = 0;
                selectedIndex--;
                if (selectedIndex < 0 )
                    selectedIndex = menuItems.length - 1;
                selectedItem = menuItems[Math.abs(selectedIndex) % menuItems.length];
                updateItemStates();
                SoundPlayer.playEffect(0);
			} else if ((MainCanvas.keyState & 0x10) != 0 || (MainCanvas.keyState & 0x04) != 0) {
				MainCanvas.keyState = 0;
				selectedIndex++;
				if (selectedIndex == menuItems.length)
					selectedIndex = 0;
				selectedItem = menuItems[Math.abs(selectedIndex) % menuItems.length];
				updateItemStates();
				SoundPlayer.playEffect(0);
			} else if (state == 3) {
				if ((MainCanvas.keyState & 0x20) != 0) {
					state = 4;
					SoundPlayer.playEffect(1);
				}
			}
			break;
		case 4:
				//move the unselected items off screen
				count = 0;
				selectedItem.speed = selectedItem.cycle;
				// The selected item slides left by its cycle per frame and stops at x = 0.
				selectedItem.posX = Math.max(0, selectedItem.posX - selectedItem.speed );
				for (int i = 0; i < menuItems.length; i++) {
					//target position
					menuItems[i].target = MainCanvas.height * 2;
					if(menuItems[i] != selectedItem) {
						//increase position
						if(menuItems[i].posY < menuItems[i].target){
							menuItems[i].posY = Math.min(menuItems[i].posY + menuItems[i].cycle, menuItems[i].target );
						} 
						//decrease position
						else if (menuItems[i].posY > menuItems[i].target) {
							menuItems[i].posY = Math.max(menuItems[i].posY - menuItems[i].cycle, menuItems[i].target);
						} 
						else {
							count++;
						}
					}
				}
				
				// Three means every unselected item has arrived; this relies on exactly four
				// items.
				if (count == 3) {
					openList();
				}
			break;
		case 5:
				// Repaint is skipped in state 5 because this screen is being replaced.
				game.screen.clearAll();
				game.screen = new LoadingScreen(0);
				break;
		case 6:
                 // Bit 0x04 steps to the next title and 0x02 to the previous, wrapping at either
                 // end, and each change starts that title's tune.
                 if ((MainCanvas.keyState & 0x04) != 0) {
					MainCanvas.keyState = 0;
                    listIndex++;
                    if (listIndex == SoundPlayer.titles.length)
                        listIndex = 0;
                    SoundPlayer.playMusic(listIndex);

                } else if ((MainCanvas.keyState & 0x02) != 0) {
					MainCanvas.keyState = 0;
					listIndex--;
					if (listIndex < 0)
						listIndex = SoundPlayer.titles.length - 1;
                    SoundPlayer.playMusic(listIndex);


                } else if ((MainCanvas.keyState & 0x20) != 0) {
					MainCanvas.keyState = 0;
					state = 7;
					SoundPlayer.playEffect(1);
				}
			break;
		case 7:
			// Each frame blends both row colors with black, and the state only advances once both
			// are exactly 0x000000.
			rowColor = GameScreen.blendColor(0x000000, rowColor, 15);
			rowTextColor = GameScreen.blendColor(0x000000, rowTextColor, 15);
			
			if (rowTextColor == 0x000000 && rowColor == 0x000000) {
				MainCanvas.keyState = 0;
				state = 5;
			}
			break;
		}

		if (state != 5) {
			game.repaint();
			game.serviceRepaints();
		}
	}
	/**
	 * Replaces the shared lists rather than calling the base version, so the pending queues are
	 * emptied too.
	 */
	public void clearAll() {
		screenObjects		 = new Vector ();
		MainCanvas.sprites	 = new Vector ();
		pendingAdds			 = new Vector ();
		pendingRemoves		 = new Vector ();
		
		instance			 = null;
		splashFrames 		 = null;
		Sprite.screen 		 = null;
		// Also drops the static instance and the shared sprite screen, so nothing here is used
		// after a screen change.
		brandImages			 = new Vector();
	}
	
	public void paint(Graphics g) {
		
		g.setColor(0x000000);
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		
		switch (state) {
		case 2:
			// Shows the head of the brand list; update removes it after 1500 ms, bringing the next
			// to the front.
			Image brand = (Image) brandImages.elementAt(0);
				
			g.setColor(0xffffff);
			g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);

			g.drawImage(brand, MainCanvas.width / 2, MainCanvas.height / 2 , Graphics.HCENTER | Graphics.VCENTER );

			break;
		default:

			game.paintSprites(g, 0, 0);

			if (showLogo) {
				g.drawImage(logo, MainCanvas.width / 2, MainCanvas.height / 2 + 30 , Graphics.HCENTER | Graphics.VCENTER);
				
				if (blinkOn) {
					g.drawImage(pressAnyImage, 2, 2 , Graphics.LEFT | Graphics.TOP );
				}
			}
			
			if (state == 3) {
				// fadeColor is blended toward flashColor, and flashColor flips whenever fadeColor
				// lands exactly on black or white, so the outline pulses between them.
				fadeColor = GameScreen.blendColor(flashColor, fadeColor, 40);
				
				if (fadeColor == 0x000000) {
					flashColor = 0xFFFFFF;
				} else if (fadeColor == 0xFFFFFF) {
					flashColor = 0x000000;	
				}
				
				g.setColor(fadeColor);
				// MIDP drawRect covers width + 1 by height + 1 pixels, so the -1 keeps the outline
				// inside the frame.
				g.drawRect(selectedItem.posX, selectedItem.posY, selectedItem.frameWidth - 1, selectedItem.frameHeight - 1);

                MainCanvas.drawOutlinedString(g, Effect.labels[selectedIndex], MainCanvas.width / 2, 1, Graphics.HCENTER | Graphics.TOP, 0, Effect.colors[selectedIndex]);
			}
			if (state == 4) {
				fadeColor = GameScreen.blendColor(flashColor, fadeColor, 150);
				
				if (fadeColor == 0x000000) {
					flashColor = 0xFFFFFF;
				} else if (fadeColor == 0xFFFFFF) {
					flashColor = 0x000000;	
				}
				
				g.setColor(fadeColor);
				// The selected sprite is drawn again after all sprites, so it stays on top of the
				// sliding items.
				selectedItem.draw(g, 0, 0);
				g.drawRect(selectedItem.posX, selectedItem.posY, selectedItem.frameWidth - 1, selectedItem.frameHeight - 1);
			}
			if (state == 6 || state == 7) {
				//draw song list
				int index;
				int moveY;
				int boxHeight;
				int textGap;
				int leftOffset;
				int padding;
				int textX;
				int boxX;
				int boxWidth;
				
				g.setFont(font);
				// Rows are the font height plus 5 tall, spaced 2 px apart, and start just right of
				// the selected item, with text 7 px in.
				boxHeight  = font.getHeight() + 5;
				moveY 	   = boxHeight + 2;
				textGap	   = 7;
				leftOffset = 2;
				padding = 2;
				textX = selectedItem.posX + selectedItem.frameWidth + textGap;
				boxX = selectedItem.posX + selectedItem.frameWidth + leftOffset;
				boxWidth = MainCanvas.width - boxX - leftOffset * 2;
				
				//draw list items
				int yCoord = padding;
			    
			    //draw only visible rows
			    //calculate first and last items indexes
			    int visibleRows    = (MainCanvas.height - padding * 2) / moveY + 1;
			    // Centres the selection in the window. E.g. height 208 and font height 14 give row
			    // step 21 and 10 visible rows. With listIndex 3 the rows run 0..9; with 12 titles
			    // and listIndex 7, the end is reached and the rows run 2..11.
			    int firstVisIdx    = Math.max(0,  listIndex - visibleRows / 2);
			    int lastVisIdx     = Math.min(firstVisIdx + visibleRows, SoundPlayer.titles.length);
			    
			    //at the end of the list, shift the visible rows back so they stay filled
			    if (lastVisIdx == SoundPlayer.titles.length) {
			    	firstVisIdx = Math.max(0, SoundPlayer.titles.length - visibleRows);
			    	lastVisIdx  = SoundPlayer.titles.length;
			    }
			    
				for(index = firstVisIdx; index < lastVisIdx; index++) {
					if (index != listIndex) {	
						
						g.setColor(rowColor);
						g.fillRect(boxX, yCoord, boxWidth, boxHeight);
						g.setColor(rowTextColor);
						g.drawString(SoundPlayer.titles[index], textX, yCoord + padding + 1, Graphics.LEFT | Graphics.TOP);
					} else if (index == listIndex) {
						g.setColor(accentColor);
						g.fillRect(boxX, yCoord, boxWidth, boxHeight);
						
						// Only the highlighted row gets the pulsing outline, driven by the same
						// flash logic as the item outline.
						fadeColor = GameScreen.blendColor(flashColor, fadeColor, 50);
						
						if (fadeColor == 0x000000) {
							flashColor = 0xFFFFFF;
						} else if (fadeColor == 0xFFFFFF) {
							flashColor = 0x000000;	
						}
						
						g.setColor(fadeColor);
						g.drawRect(boxX, yCoord, boxWidth, boxHeight);
						g.setColor(textColor);
						g.drawString(SoundPlayer.titles[index], textX, yCoord + padding + 1, Graphics.LEFT | Graphics.TOP);
					}
					yCoord += moveY;
				}
			}
		}
	}
}
