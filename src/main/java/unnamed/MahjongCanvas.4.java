package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongCanvas extends FullCanvas  implements Runnable, Tables
{

	/* ======================= 4-COLOR PALETTE (24-bit RGB) ======================= */
	public static final int[] palette = 
	{
	    0x00FFFFFF,
	    0x00F0A000,
	    0x00F00000,
	    0x00FFFFFF
	};

	public short delay;
	public short fieldLeft;
	public short[] indexTable;
	public String[] labels;
	public int chosen;
	public int boxWidth2;
	public int boxX2;
	public int boxY2;
	public int boxValue;
	public RichTextView dialog;
	public int cursorX;
	public int cursorY;
	public int count2;
	public boolean busy;
	public RichTextView activeHandler;
	private RichTextView alert;
	private int frameCount;
	private byte[] buffer2 = new byte[8];
	public int index = 0;
	public int currentMenu2 = -1;
	public int delayCount = 0;
	public boolean isDrawn = false;
	public static Font font =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight();
	public static int bannerHeight = MahjongCanvas.largeFont.getHeight();
	public int count = 0;
	public int[] seatIndex;
	public int activeSide;
	public boolean closed;
	public boolean dialogShown = false;
	public int frameCounter = 0;
	public int cursor;
	public int pendingAction = 0;
	public int options = 0;
	private boolean escapeArmed = false;
	private int frameTick = 0;
	private int cursorColumn;
	private byte[][] candidates2;
	public Image[] tileImages = null;
	public Image arrowImage = null;
	public int amount2;
	public byte chapterIndex;
	public byte[] counts2;
	public byte[] bonus;
	public short complete;
	public int mode;
	public int bestScore;
	public int baseValue;
	public int kills;
	private int extraTiles = 0;
	public byte cursorSlot;
	public byte inputState;
	public byte inputDirection;
	public byte chowIndex;
	public int active;
	public int drawCount;
	public int discardCount;
	public int choice;
	private short[] choiceOptions;
	public volatile Thread gameThread = null;
	public Unit[] units = null;
	public int cursorItem = 0;
	public int subState = 0;
	public int screen = 0;
	public byte[] candidateIdx = new byte[9];
	public int amount = 0;
	public static final int[] baseValues;
	public static final int[] bonusIndex;
	public int activeSlot;
	
	public final void paint(Graphics g)
	{
		// Exceptions thrown while painting are ignored.
		try 
		{
			drawScene(g);
		} catch (Exception t) 
		{
		}
	}

	private void drawScene(Graphics g) 
	{
	    // === Phase flags ===
		
		if ((pendingAction & 0x4)!= 0) return;
	    // Layers paint in order: background, alert, dialog, progress frame, context menu.
	    // allowDraw drops only the background when an active overlay has stateFlags bit 4. Once
	    // proceed is false, every later layer is skipped.
	    boolean dialogOn = false, alertOn = false;
	    boolean allowDraw = true, proceed = true;

	    // Compute current state
	    if (dialog != null && dialog.active) 
	    {
	        dialogOn = true;
	        if ((dialog.stateFlags & 4)!= 0)
	        allowDraw = false;
	    }
	    if (alert != null && alert.active) 
	    {
	        alertOn = true;
	        if ((alert.stateFlags & 4)!= 0)
	        allowDraw = false;
	    }
	    // busy is read with activeHandler and no null check, so busy must only be true while
	    // activeHandler is set.
	    if (busy && (activeHandler.stateFlags & 4)!= 0)
	    allowDraw = false;
	    // An open options menu replaces everything else this frame, alert and dialog included.
	    if (options != 0)
	    {
	        drawMenu(g);
	        proceed = false;
	    }

	    // Reset the clip to the 128x128 screen in case drawMenu left a narrower one.
	    g.setClip(0, 0, 128, 128);
	    // ====================== BACKGROUND ======================

	    if (allowDraw && proceed) 
	    {

	        switch (screen) 
	        {
	            case 1:
	                drawBoard(g, 0, 0);
	                drawLogo(g);

	            break;

	            case 2:

	                drawHeader(g);

	            break;

	            case 40:
	            case 4:     
	                switch (subState) 
	                {
	                    default: break;
	                    case 0:
	                        g.setColor(0);
	                        g.fillRect(0, 0, 128, 128);
	                    break;
	                    case 1:
	                    	// The page stays in subState 1 while drawWrappedPage returns true; a
	                    	// false return advances to subState 2.
	                    	if(drawWrappedPage(g)) break;
	                    	subState++;
	                    break;
	                }
	            break;

	            case 47:
	            case 22:
	            case 17:
	            case 19:
	            case 20:
	            case 21:
	            case 23:
	            case 24:
	            case 13:
	            case 35:
	            case 36:
	            case 14:
	            case 16:
	            case 15:
	            case 32:
				 	paintScreen(g);
			     break;

	            case 12:
	            case 11:
	                clearScreen(g, true);
	                drawPlayers(g);
	            break;

	            case 29:
	            case 10:
	            case 6:
	                drawBoard(g, 0, 0);
	            break;

	            case 99:
						clearScreen(g, true);
						drawDiscards(g);
	                    drawPlayers(g);
	                    drawHandTiles(g);
	                    drawSeats(g);
                break;


	            case 44:
		             // Skipped only on frames where frameTick is 0 and subState is 6 or 8.
		             if(frameTick != 0 || (subState != 8&&subState!=6)) paintPage(g);
		        break;

	            case 45:
		              if(subState >= 1 && subState <=4)
		              {
		                paintScreen(g);
						g.setColor(colors[0]);
						g.setClip(0, 0, 128, 128);
						g.fillRect(boxX2, 10, boxWidth2, boxY2);
						g.setColor(colors[1]);
						g.drawRect(boxX2, 10, boxWidth2, boxY2);
						g.setColor(colors[2]);
						g.drawRect(boxX2 + 2, 12, boxWidth2 - 4, boxY2 - 4);
						g.setClip(0, 0, 128, 128);
						// Slot 1 is filled before strings 119 and 118 are fetched.
						setStringAt(1, Integer.toString(boxValue));
						
	                    String markerLabel3 = getString(119);
						// 0x01000000 lies above the 24-bit RGB range, so it reaches drawText as a
						// flag beside the colour.
						drawText(g, markerLabel3, boxX2 +(boxWidth2 - font.stringWidth(markerLabel3))/2, 12, colors[17] | 0x01000000);
	                    
	                    String markerLabel4 = getString(118);
						drawText(g, markerLabel4, boxX2 + (boxWidth2 - font.stringWidth(markerLabel4))/2, 14 + fontHeight, colors[17] | 0x01000000);
	                    
	                }
		             
	            break;

	            case 48:
	                drawExtraPage(g);
	            break;

	            case 25:
	    		                
                    // Background
                    paintScreen(g);
					g.setClip(0, 0, 128, 128);
					g.setColor(colors[0]);
					g.fillRect(0, 0, 128, 128);
					g.setColor(colors[1]);
					g.drawRect(0, 0, 127, 127);
					g.setColor(colors[2]);
					g.drawRect(2, 2, 123, 123);

					g.setColor(colors[22]);
		
					g.setFont(font);
					final int rows = 2;
					for (int row = 0; row < rows; row++)
				    {
				        
				    	int y = 32 +(row * 64);
						String text;
						switch(units[row].type)
				    	{
				    		case 1:
				    			text = getString(3);
				    		break;
				    		default:
				    			// Types other than 1 map to consecutive strings from 26: type 2
				    			// gives 26, type 3 gives 27.
				    			text = getString(26+units[row].type-2);
				    		break;
				    	}
						// Draw seat name: vertically center, left align
				        g.drawString(text, 3 + 3, y - fontHeight / 2, Graphics.LEFT | Graphics.TOP);

				        String pts = Integer.toString(units[row].score);
				        g.setClip(0,0,128, 128);
	                	g.setColor(colors[22]);
				        g.drawString(pts, 110 - font.stringWidth(pts), y - fontHeight / 2, Graphics.LEFT | Graphics.TOP);

				        
						// --- Change label under this row ---
						if (subState == 2 && units[row].scoreDelta != 0) 
						{
						    // Format with explicit + for positive changes
						    String szSigned = (units[row].scoreDelta > 0 ? "+" : "") + Integer.toString(units[row].scoreDelta);
						    int yChange = y + fontHeight;
						    g.setClip(0, 0, 128, 128);
						    g.drawString(szSigned, 110 - font.stringWidth(szSigned), yChange - fontHeight / 2, Graphics.LEFT | Graphics.TOP);
						    
						}
					}
		             
	            break;
	            case 100:
	            	// Clear to white
	                g.setColor(0xFFFFFF);
	                g.fillRect(0, 0, 128, 128);
	                
	                if(arrowImage != null)
					g.drawImage(arrowImage,
								(128 - arrowImage.getWidth()) / 2,
								(128 - arrowImage.getHeight()) / 2,
								Graphics.TOP | Graphics.LEFT);
			break;

		         case 9:
		         case 31:
	                 if (closed)
	                 {
						clearScreen(g, true);
						drawSummary(g);						
	                    
	                 }
		             else drawList(g, 64, 65);
		         break;

	            case  33:
	            {
                    clearScreen(g, true);
                    // drawCount and discardCount are set before drawDiscards uses them.
                    drawCount = active;
                    discardCount = 1;
                	drawDiscards(g);
                    drawPlayers(g);
                    drawHandTiles(g);
                    drawSeats(g);
                    // tileImages[1] is cut as 9 columns by 4 rows; squareW and squareH are one
                    // cell.
                    int squareW = tileImages[1].getWidth() / 9;
					int squareH = tileImages[1].getHeight() / 4;
                    String label1 = getString((subState == 0) ? 170 : 171);
                    int labelWidth = font.stringWidth(label1);
                    // The width is the label, a 2-pixel gap and 4 pixels of border, plus room for
                    // one tile in subState 1. A 60-pixel label with 12-pixel cells gives 66 + 14 =
                    // 80, so the box starts at x = 24.
                    int fitWidth = labelWidth + 2 +4;
                    
                    if(subState == 1) fitWidth += 2 + squareW;
                    int startCx = (128 - fitWidth) / 2;
                    // With the clip narrowed to the box, clearScreen(g, false) repaints only the
                    // 28-pixel-high box.
                    g.setClip(startCx, 55, fitWidth,28);
					clearScreen(g,false);
					g.setColor(colors[19]);
		            g.drawRect(startCx, 55, fitWidth-1, 27);

		            g.setColor(colors[20]);
					g.setFont(font);
					
					startCx +=(3);
                    g.drawString(label1,  startCx , 55+(28-fontHeight)/2, Graphics.LEFT | Graphics.TOP);
	            	
	            	if(subState == 1)
	            	{
	            		int maxCx = (startCx+(labelWidth+2));
	            		int hintOffY = (28-squareH)/2 ;
	                    drawTile(g, maxCx,  55+hintOffY , cursorItem, 2, 1);
					}
	            }
	            break;

	            case 34:
	            	
				{
				    switch(subState)
				    {
				        case 1:
				        {
				            final int squareW = tileImages[1].getWidth() / 9;
							final int squareH = tileImages[1].getHeight() / 4;
				            clearScreen(g, true);

				            final int rowCount = 3;
				            for (int row = 0; row < rowCount; row++) 
				            {
				                // Rows are 42 pixels apart, and each is split over two lines of 7
				                // tiles.
				                int y = 3 + row * 42;
				                // squareW*14/2 is the width of 7 tiles, so each line is centered.
				                // With 12-pixel cells, cx = (128 - 84) / 2 = 22.
				                int cx = (128 - (squareW*14)/2 ) / 2;

				                // Highlight current row
				                if (row == cursorColumn) 
				                {
				                    g.setClip(0, 0, 128, 128);
				                    g.setColor(colors[21]);
				                    g.drawRect(0, y - 1, 127, squareH + Tables.rowOffsetsB[1] + 1);
				                }
				                for(int col = 0; col < 14; col++)
				                {
				                	// Second half of the row goes on the next line
				                	if(col == 7)
				                	{
				                		y += Tables.rowOffsetsB[1];
				                		cx = (128 - (squareW*14)/2 ) / 2;
				                    }
				                	// candidates2 must hold 3 rows of at least 14 entries.
				                	drawTile(g, cx, y, candidates2[row][col], 2, 1);
									cx += squareW;
				                }
				            }
				        }
				        break;
				        default: break;
				    }
				}
	            break;

	            case 7:
	            case 5:
                {
                	clearScreen(g, true);
          
					// Until subState reaches 1, only the cleared background is shown.
					if (subState < 1) 
			            break;
			            
					switch (inputState) 
					{
		                case 0:
						{
							drawRecordPanel(g, mode, cursorSlot, 9, 7, true);
		                    drawArrows(g, 0);
		                }
		                    break;
		                    
		                case 1:
		                {
		                	// The slide advances inside paint, so its speed follows the repaint
		                	// rate. At 16 pixels per frame it covers the 128-pixel width in 8
		                	// frames.
		                	chowIndex ++;
		                	int offset = chowIndex * 16;
	                        // Adding 3 before the modulo keeps the result in 0..2 when
	                        // inputDirection is -1, so slot 0 stepping left wraps to slot 2.
	                        final byte nextSlot = (byte)((cursorSlot + inputDirection + 3) % 3);
		                	int shift = offset > 128 ? 128 : offset;
		                   
	                        // Draw sliding out panel
	                        drawRecordPanel(g, mode, cursorSlot, 9 - shift * inputDirection, 7, true);
	
	                        // Draw sliding in panel
	                        drawRecordPanel(g, mode, nextSlot, 9 + (128 - shift) * inputDirection, 7, true);
	                        // The slot becomes current only once the incoming panel has fully
	                        // arrived.
	                        if(shift == 128)
	                        {
	                        	inputState = 0;
	                        	cursorSlot = nextSlot;
	                    	}
		                    
		                } break;
		                
		                // Frames 1-2 show the arrow in inputDirection and frames 3-4 the neutral
		                // arrows. Frame 5 resets the counter and starts the slide.
		                case 2:
		                	chowIndex ++;
	                        drawRecordPanel(g, mode, cursorSlot, 9, 7, true);
	
		                    // Arrow frames
		                    if (chowIndex > 4)
		                    {
		                    	chowIndex = 0;
		                    	inputState = 1;
							}
		                    else if (chowIndex <= 2) drawArrows(g, inputDirection);
		                    else drawArrows(g, 0);
		                    break;

		                default: break;
					}
				} 
	            break;  
	            case 30:
				case 26:
				{
					clearScreen(g, true);
				}
				break;
				
				case 27:
				case 28:
				{
					clearScreen(g, true);
				}
			    
				break;
				case 37:
	                 // The background is painted only when active is 0. The button slides by half
	                 // of frameTick, in the opposite direction on screen 38.
	                 if(active == 0)
						paintScreen(g);
		         	 drawButton(g, frameCount, frameTick/2);
		        	 break;
		        case 38:
						paintScreen(g);
			            drawButton(g, frameCount, 0 - frameTick/2);
				 break;
	            default: break;

	        }
		}
		

		// ====================== ALERT ======================
        if (alertOn && proceed) 
	    {
	        // A true return from an overlay's paint hides the layers after it.
	        if (alert.paint(g))
	        proceed = false;
	    }

	    // ====================== DIALOG ======================
        if (dialogOn && proceed) 
	    {
	        if (dialog.paint(g))
	        proceed = false;
	    }

		// ===================== PROGRESS ====================
	    if (busy && proceed) 
	    {
	    	paintFrame(g);
	    }

	    // ====================== CONTEXT MENU ======================
	    if (isDrawn && proceed)
	    	drawMenu2(g);

	}
	
	/**
	 * Returns false while a seat still has actions to choose. The mask is shown and activeSlot
	 * stays put, so the next call resumes with the same seat. Returns true once screen 20 or 16 is
	 * set.
	 */
	private boolean chooseTurn() 
	{

	    // resolve pending actions of the seats still to act
	    while (activeSlot < 2) 
	    {
	        // A negative turnState marks a seat whose response is still open. With no actions
	        // available it is settled to 0 without asking.
	        if (units[seatIndex[activeSlot]].turnState < 0) 
	        {
	            if (units[seatIndex[activeSlot]].actionMask != 0) 
	            {
	            	// there are actions to resolve
					setOptionMask(units[seatIndex[activeSlot]].actionMask);
				    return false;
				}
	            else units[seatIndex[activeSlot]].turnState = 0;
			}
	        activeSlot++;
		}

	    // A positive turnState in slot 1 makes that seat activeSide on screen 20. Otherwise active
	    // passes to the other seat and screen 16 follows.
	    activeSlot = 1;
	    if (units[seatIndex[activeSlot]].turnState > 0) 
	    {
	        activeSide = seatIndex[activeSlot];
	        setScreen(20);
			return true;
		} 
	    else 
	    {
	        active = otherSeat(active);
	        setScreen(16);
         	return true;
		}
	}
	
	/**
	 * seatIndex lists seats starting from active. Each other seat gets turnState -1 and options
	 * from choiceOptions[choice - 1], so choice must be at least 1.
	 */
	private void initTurnOrder() 
	{
	    seatIndex[0] = active;

	    for (int i = 1; i < 2; i++)
		{
	        seatIndex[i] = otherSeat(seatIndex[i - 1]);
	        units[seatIndex[i]].turnState = -1;
	        units[seatIndex[i]].applyOptions(choiceOptions[choice - 1]);
	        
	        if (i >= 2) units[seatIndex[i]].actionMask &= ~1;
		}

	    // Pending actions are resolved in a second pass, after every seat has been marked and
	    // given its options.
	    activeSlot = 1;
	    for (int i = 1; i < 2; i++)
		{
	        if(units[seatIndex[i]].hasPending)units[seatIndex[i]].resolvePending();
		}
	}
	
	// ======================== Handler ==========////////

	public final void handleEvent(RichTextView handler)
	{

		cursorX = handler.slot;
		cursorY = handler.selected;
		count2 = handler.matchCount;

		switch (cursorX)
		{
			case 1:
			{
				// Rows are counted from the end, so the last three keep their meaning however many
				// rows precede them.
				if (cursorY == count2-1)
				{
					initRound(0);
					setScreen(5);
				}
				else if (cursorY == count2-2)
				{
					initRound(0);
					setScreen(3);
				}
				else if(cursorY == count2 - 3)
				{
					resumeGame();
				}
			}
			break;

			case 2:
			{
				switch (cursorY)
				{
					case 1:
					case 28672: setMenuState(1); break;
					default: break;
				}
			}
			break;

			case 3:
			{
				switch (cursorY)
				{
					case 0:
					{
						// kills keeps the unmodified result. In mode 1, a roll below entry 11
						// replaces it with 6 and opens a choice that slot 6 resolves: row 0
						// applies kills, any other row applies 6.
						int value = (complete-1);
						kills = value;
						if (mode == 1)
						{
							int p1 = randomInt(100);
							int p2 = readTileFromData(11);
							if (p1 < p2) value = 6;
						}

						if (value == kills) setPendingState(value);
						else
						{
							dialog = createMessageBox(dialog, 6, 0, 4, -3, 120, 134);
							dialog.updateStyle(0, 12);
							setStringAt(0, getString(0x1A+kills));
							dialog.appendText(getString(134));
							String szMessage = getString(0x1A+kills);
							dialog.appendWithLabels(szMessage,szMessage);
							szMessage = getString(0x20);
							dialog.appendWithLabels(szMessage, szMessage);
						
							dialog.updateStyle(1, 0);
							dialog.setActive(true);
						}
					}
					break;
				}
			}
			break;

			case 5:
			{
				switch (cursorY)
				{
					case 0:
					{
						// The score is clamped to maxScore before it is added to baseValue.
						if (units[0].score > units[0].maxScore) units[0].score = units[0].maxScore;
						amount2 = (baseValue + units[0].score);
						setScreen(6);
					}
					break;

					default:
					{
						closed = true;
					}
					break;
				}
			}
			break;

			case 6:
			{
				switch (cursorY)
				{
					case 0: setPendingState(kills); break;
					default:setPendingState(6); break;
				}
			}
			break;

			case 7:
			{
				switch (cursorY)
				{
					case 0: requestStop(); break;
					default: break;
				}
			}
			break;

			case 8:
			{
				switch (cursorY)
				{
					case 0: 
					{
						// A false return saves the full state and shows screen 41; a true return
						// stops instead.
						if (!saveQuickSave())
						{
							saveState();
							setScreen(41);
							closed = true;
						} else requestStop();
					}
					break;

					default: closed = true; break;
				}
			}
			break;

			case 9:
			{
				switch (cursorY)
				{
					case 0:
					{
						mode = bestScore;
						resumeGame();
					}
					break;

					case 1:
					{
						initRound(bestScore);
						setScreen(5);
					}
					break;
				}
			}
			break;

			case 10:
			{
				switch (cursorY)
				{
					case 0: subState = 1; break;
				}
			}
			break;

			case 11:
			{
				switch (cursorY)
				{
					case 0: 
					{
						escapeArmed = true;
						setScreen(7);
					}
					break;

					case 1: setScreen(1); break;
				}
			}
			break;

			case 12:
			{
				switch (cursorY)
				{
					case 0: setMenuState(8); break;
					case 1: setMenuState(6); break;
					case 2: setMenuState(5); break;
					case 3:
					{
						showCenteredMessage(getString(0x69), 30);
						setMenuState(4);
					}
					break;
					case 4:
					case 28672: setMenuState(12); break;
					default: break;
				}
			}
			break;

			case 13:
			{
				switch (cursorY)
				{
					case 0:
					{
						// chapterIndex is raised first, so the cost (entry 42 + chapterIndex) and
						// the name (string 43 + chapterIndex) are those of the next chapter.
						chapterIndex++;
						amount2 -= readTileFromData(26 + 16 + chapterIndex);
						setStringAt(2, getString(27 + 16 + chapterIndex));
						showCenteredMessage(getString(0x90), 12);
						setMenuState(11);
					}
					break;

					case 1:
					case 28672:
					{
						setMenuState(4);
					}
					break;
				}
			}
			break;

			case 14:
			{
				switch (cursorY)
				{
					case 0:
					{
						counts2[candidateIdx[extraTiles]] += amount;
						// The cost is unit price times amount: price 5 and amount 3 take 15 from
						// amount2.
						amount2 -= readTileFromData(121 + 16 + candidateIdx[extraTiles]) * amount;
						setMenuState(4);
					}
					break;

					case 1:
					case 28672:
					{
						setMenuState(9);
					}
					break;
				}
			}
			break;

			case 15:
			{
				switch (cursorY)
				{
					case 0: 
					{
						// The price is read at the current bonus level, before the increment.
						amount2-=readTileFromData(baseValues[candidateIdx[extraTiles]] + bonus[candidateIdx[extraTiles]]); 
						bonus[candidateIdx[extraTiles]]++;
						// Once bonus + 1 reaches entry 106 + index, the label shows string 0xB4;
						// below that it shows level bonus + 1.
						if (bonus[candidateIdx[extraTiles]] + 1 >= readTileFromData(90 + 16 + candidateIdx[extraTiles])) setStringAt(2, getString(0xB4));
						else setStringAt(2, getString(0xB5) + Integer.toString(bonus[candidateIdx[extraTiles]] + 1));
						showCenteredMessage(getString(0xB3), 45);
						setMenuState(4);
					}
					break;

					case 1:
					case 28672:
					{
						setMenuState(6);
					}
					break;
				}
			}
			break;

			default:
			break;
		}
	}
	
	/**
	 * Values 9 and above are ignored. Effects 3 and 5 clear a flag on the opposing unit (1 -
	 * controller), so controller must be 0 or 1.
	 */
	private void clearFlag(int controller, int value)
    {

		if(value >= 9) return;
		switch (value)
        {
			
			case 3:
                units[1-controller].effectFlags&=~1;
                units[controller].effects[3]= 0;
            break;
            
			case 4:
                units[controller].effectFlags&=~8;
                units[controller].effects[4]= 0;
			break;
            
			case 5:
                units[1-controller].effectFlags&=~2;
                units[controller].effects[5]= 0;
            break;
            
			case 8:
                units[controller].effectFlags&=~4;
                units[controller].effects[8]=0;
            break;

		}
    }
			
	private void applyEffect(int controller, int value)
    {

		if(value >= 9) return;
        // A count of 127 is never decremented, so it never runs out.
        if(controller == 0 && counts2[value]!=127)counts2[value]--;
		// The default is 17 for unit 0 and 18 otherwise. Effects 0 (unit 0 only), 6 and 7 choose
		// their own screens.
		int nextScreen = controller == 0 ? 17 : 18;

        switch (value)
        {
            case 0:
				if (controller == 0)
				{
					units[controller].effectFlags |= 0x10;
                    units[controller].effects[0] = 1;
                    nextScreen = 45;
				}
	            break;
	            
			case 1:
                units[controller].effectFlags|=0x40;
                units[controller].effects[1]= 1;
            break;
            
			case 2:
                units[controller].effectFlags|=0x20;
                units[controller].effects[2]= 1;
            break;
            
			case 3:
                units[1-controller].effectFlags|=1;
                units[controller].effects[3]= 1;
            break;
            
			// Effects 4 and 5 cancel each other. Playing one while the opposite is in force clears
			// that one instead of setting its own flag.
			case 4:
                if ((units[controller].effectFlags & 2) != 0)
				{
                    units[controller].effectFlags&=~2;
                    units[1-controller].effects[5]= 0;
				}
                else
				{
                    units[controller].effectFlags|=8;
                    units[controller].effects[4]= 1;
				}
            break;
                
			case 5:
                if ((units[1-controller].effectFlags & 8)!= 0)
				{
                    units[1-controller].effectFlags&=~8;
                    units[1-controller].effects[4]= 0;
				}
                else
				{
                    units[1-controller].effectFlags|=2;
                    units[controller].effects[5]= 1;
				}
            break;
                
			case 6:
                nextScreen = (controller == 0) ? 33 : 35;
                cursorItem = 1;
            break;
            
			case 7:
                nextScreen = (controller == 0) ? 34 : 36;
            break;
                
			// Effect 8 also clears a flag 2 left by the opponent's effect 5, then always sets its
			// own flag.
			case 8:
                if ((units[controller].effectFlags & 2) != 0)
				{
                    units[controller].effectFlags&=~2;
                    units[1-controller].effects[5]= 0;
				}

	                units[controller].effectFlags|=4;
	                units[controller].effects[8]= 1;
            break;
        }

		units[controller].effectCount++;
		// Unit 0 uses its own bonus level; the other unit reads its level from entry 106 + value -
		// 1, for example entry 108 for effect 3. The result is an offset from bonusIndex[value].
		short value_bonus = (controller == 0 ? (short)bonus[value] : readTileFromData(106 + value-1));
	    units[controller].effectValues[value] = readTileFromData(bonusIndex[value]+value_bonus);
		setScreen(nextScreen);

    }

	// ===================== END OF GAME STAGES =====================
}
