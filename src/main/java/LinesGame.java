/*
 * Runs a ball-and-lines game on a 10 by 10 grid of Cell objects, reading keys and drawing the
 * board once per render call. The player moves a selected ball along a shortest free route found
 * by findPath. When it arrives, resolveMatches marks runs of at least lineLength matching balls in
 * four directions, lets the special types spread the marks, and scores them. A state machine in
 * render, kept in the static state field, moves between taking input, animating the move,
 * animating the removal and placing pending balls, after which spawnBalls queues the next ones.
 * startGame must run before render, since it builds grid and sets the rules either from difficulty
 * or from a levelTable row.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinesGame extends GameBase {
	/**
	 * Number of ball colours; new balls get a colour from 1 to colorCount.
	 */
	private static short colorCount = 6;

	/**
	 * Board indexed [col][row], 10 by 10; colour 0 marks an empty cell, and distance is scratch
	 * space for findPath and for the move in state 1.
	 */
	public static Cell[][] grid;

	/**
	 * Sum of each lastScore in the round; compared with scoreGoal and drawn on the status line.
	 */
	public static long totalScore = 0;
	/**
	 * Cells counted by the current resolveMatches call, with specials counted once more when they
	 * fire.
	 */
	private short removedCount;
	/**
	 * Points from the latest resolveMatches call.
	 */
	private int lastScore = 0;

	/**
	 * Real balls on the board, pending ones excluded; it rises as pending balls are placed and
	 * falls as marked balls are removed, and reaching 100 loses the round.
	 */
	public static int ballCount;

	/**
	 * Start of the round in ms, used for the elapsed time and the time limit.
	 */
	public static long startTime = 0;
	private static Random random = new Random();
	/**
	 * 0 waits for input, 1 animates a move, 2 animates and then performs a removal, 4 shows
	 * previews and then places pending balls.
	 */
	public static short state = 0;
	/**
	 * Pixel offset of the moving ball from its cell; 15 or more means step on to the next cell.
	 */
	public static int moveProgress;
	public static short cursorCol;

	public static short cursorRow;

	/**
	 * A value of -1 in selectedCol and selectedRow means no ball is selected.
	 */
	public static short selectedCol = -1;

	public static short selectedRow = -1;

	/**
	 * Direction of the current step: 1 is row - 1, 2 is row + 1, 3 is col - 1, 4 is col + 1, and 0
	 * means none yet.
	 */
	public static short moveDirection = 0;

	/**
	 * Whether the game loop runs; while false, render shows the pause screen instead of the board.
	 */
	public static boolean running = false;
	/**
	 * Set by resolveMatches when a marked type 4 cell painted its neighbours, so that state 2
	 * resolves the board again.
	 */
	private boolean bonusPending = false;

	/**
	 * Colour given to type 3 cells at the head of a run, taken by the collect methods from the
	 * first cell that is not type 3.
	 */
	private short lastBallType = 1;

	/**
	 * Minimum run length that scores; set by startGame.
	 */
	public static int lineLength = 5;

	/**
	 * Round time limit in seconds; 0 means none, and the clock then counts up instead of down.
	 */
	public static int timeLimitSeconds = 0;

	/**
	 * Points that win the round; 0 means no goal.
	 */
	public static int scoreGoal = 0;

	/**
	 * When not 0, each ball that draws a special type gets this one instead, though type 5 may
	 * still turn plain.
	 */
	public static int forcedBallType = 0;

	/**
	 * Current level; -42 selects free play with rules taken from difficulty.
	 */
	public static int level = -42;

	/**
	 * Time of the last frameCounter tick, in ms.
	 */
	private static long lastTickTime = 0;

	/**
	 * True when the selected ball's type is neither 0 nor 3, so it fires on arrival and its
	 * removal is followed by new balls.
	 */
	public static boolean specialSelected = false;
	/**
	 * Scratch for state 4: the sprite chosen for a pending colour, and in drawingSprite whether
	 * that colour has one.
	 */
	private int spriteIndex;
	private boolean drawingSprite = false;
	/**
	 * Two-phase flag shared by states 2 and 4; each entry into either state sets it false.
	 */
	private boolean needsRedraw = false;
	/**
	 * First preview sprite drawn in state 4; when its animation ends, the pending balls are
	 * placed.
	 */
	private static int firstPreviewSprite = 5;

	/**
	 * Times of the last idle hint and the last key press, in ms.
	 */
	public static long lastHintTime = 0;
	public static long lastInputTime = 0;

	// Breadth-first search over empty cells; the path back from the target is marked with -42.
	private static boolean findPath(short startCol, short startRow, short endCol, short endRow) {
		// Free cells start at -1 (unreached) and occupied cells at -66, so the search spreads only
		// through empty cells.
		for (short c = 0; c < 10; c++) {
			for (short r = 0; r < 10; r++) {
				if (grid[c][r].color == 0) {
					grid[c][r].distance = -1;
				} else {
					grid[c][r].distance = -66;
				}
			}
		}
		// The start holds the moving ball and was just set to -66, so it is given distance 0 after
		// the reset.
		grid[startCol][startRow].distance = 0;
		boolean changed;
		int distance = 0;
		// Each pass scans the whole board and gives each unreached neighbour of a cell at the
		// current distance the value distance + 1; cells set in a pass do not spread in that same
		// pass, since they no longer equal distance. Example: from (0,0) with (1,0) and (2,0)
		// free, pass one sets (1,0) to 1 and pass two sets (2,0) to 2.
		do {
			changed = false;
			short c = 0;
			short r;
			for (; c < 10; c++) {
				for (r = 0; r < 10; r++) {
					if (grid[c][r].distance == distance) {
						changed = true;
						if (c > 0 && grid[c - 1][r].distance == -1) {
							grid[c - 1][r].distance = (short)(distance + 1);
						}
						if (r > 0 && grid[c][r - 1].distance == -1) {
							grid[c][r - 1].distance = (short)(distance + 1);
						}
						if (c < 9 && grid[c + 1][r].distance == -1) {
							grid[c + 1][r].distance = (short)(distance + 1);
						}
						if (r < 9 && grid[c][r + 1].distance == -1) {
							grid[c][r + 1].distance = (short)(distance + 1);
						}
					}
				}
			}
			distance++;
			// Stops as soon as the target has a distance, without spreading over the rest of the
			// board; the loop also ends when a pass finds no cell at the current distance.
			if (grid[endCol][endRow].distance != -1) {
				changed = false;
			}
		} while (changed);
		// An unreached target means there is no free route, and the caller then leaves the
		// selection as it is.
		if (grid[endCol][endRow].distance == -1) {
			return false;
		}
		int currentDistance = grid[endCol][endRow].distance;
		short currentCol = endCol;
		short currentRow = endRow;
		// Walks back from the target, marking each cell -42 and stepping to a neighbour one lower,
		// tried in the order col - 1, row - 1, col + 1, row + 1. The start at distance 0 is not
		// marked, so the marked cells are the steps the ball takes. In the example, (2,0) and then
		// (1,0) are marked and the walk ends at (0,0).
		for (; currentDistance > 0; currentDistance--) {
			grid[currentCol][currentRow].distance = -42;
			if (currentCol > 0 && grid[currentCol - 1][currentRow].distance == currentDistance - 1) {
				currentCol--;
			} else if (currentRow > 0 && grid[currentCol][currentRow - 1].distance == currentDistance - 1) {
				currentRow--;
			} else if (currentCol < 9 && grid[currentCol + 1][currentRow].distance == currentDistance - 1) {
				currentCol++;
			} else if (currentRow < 9 && grid[currentCol][currentRow + 1].distance == currentDistance - 1) {
				currentRow++;
			}
		}
		return true;
	}

	/**
	 * Clearing the sign bit makes the value non-negative, so the result lies in 0 to bound - 1;
	 * bound must be positive.
	 */
	public static short randomInt(int bound) {
		return (short)((random.nextInt() & 0x7FFFFFFF) % bound);
	}

	/**
	 * Recursive run test along increasing col from (col, row). Below lineLength a cell is marked
	 * only if the rest of the run reaches lineLength; from lineLength on, each further matching
	 * cell is marked and the recursion keeps extending, whatever the next call returns. Each
	 * marked cell adds one to removedCount. Example with lineLength 5 and six equal balls at col 0
	 * to 5: cols 0 to 3 succeed because col 4 reaches length 5, col 5 is added, col 6 fails, and
	 * six cells are marked.
	 */
	private boolean collectVertical(short ballType, short col, short row, short length, boolean isFirst) {
		if (length < lineLength) {
			if (col < 10) {
				if (isFirst) {
					if (grid[(int)col][(int)row].color == 0) {
						return false;
					}
					// A type 3 head passes isFirst on, so the run colour comes from the first cell
					// that is not type 3; after the deeper call has set lastBallType, this cell is
					// repainted with it. Example: a type 3 cell then four balls of colour 2, with
					// lineLength 5, give five marked cells, all colour 2.
					if (grid[(int)col][(int)row].type == 3) {
						if (collectVertical(ballType, (short)(col + 1), row, (short)(length + 1), true)) {
							removedCount++;
							grid[(int)col][(int)row].marked = true;
							grid[(int)col][(int)row].color = lastBallType;
							return true;
						}
						return false;
					}
					lastBallType = grid[(int)col][(int)row].color;
					if (collectVertical(grid[(int)col][(int)row].color, (short)(col + 1), row, (short)(length + 1), false)) {
						removedCount++;
						grid[(int)col][(int)row].marked = true;
						return true;
					}
					return false;
				}
				// Cells after the head, and a head that is not type 3, which resolveMatches passes
				// with isFirst false and its own colour, join the run only when matches accepts
				// ballType.
				if (grid[(int)col][(int)row].matches(ballType)) {
					if (collectVertical(ballType, (short)(col + 1), row, (short)(length + 1), false)) {
						removedCount++;
						grid[(int)col][(int)row].marked = true;
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		// The run has reached lineLength and already qualifies, so this cell is marked whatever
		// the further call returns.
		if (col < 10) {
			if (isFirst) {
				if (grid[(int)col][(int)row].color == 0) {
					return false;
				}
				if (grid[(int)col][(int)row].type == 3) {
					collectVertical(ballType, (short)(col + 1), row, (short)(length + 1), true);
					removedCount++;
					grid[(int)col][(int)row].marked = true;
					grid[(int)col][(int)row].color = lastBallType;
					return true;
				}
				lastBallType = grid[(int)col][(int)row].color;
				collectVertical(grid[(int)col][(int)row].color, (short)(col + 1), row, (short)(length + 1), false);
				removedCount++;
				grid[(int)col][(int)row].marked = true;
				return true;
			}
			if (grid[(int)col][(int)row].matches(ballType)) {
				collectVertical(ballType, (short)(col + 1), row, (short)(length + 1), false);
				removedCount++;
				grid[(int)col][(int)row].marked = true;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Same scheme as collectVertical, stepping row + 1. A cell already marked by the vertical pass
	 * is not counted a second time.
	 */
	private boolean collectHorizontal(short ballType, short col, short row, short length, boolean isFirst) {
		if (length < lineLength) {
			if (row < 10) {
				if (isFirst) {
					if (grid[(int)col][(int)row].color == 0) {
						return false;
					}
					if (grid[(int)col][(int)row].type == 3) {
						if (collectHorizontal(ballType, col, (short)(row + 1), (short)(length + 1), true)) {
							if (!grid[(int)col][(int)row].marked) {
								removedCount++;
							}
							grid[(int)col][(int)row].marked = true;
							grid[(int)col][(int)row].color = lastBallType;
							return true;
						}
						return false;
					}
					lastBallType = grid[(int)col][(int)row].color;
					if (collectHorizontal(grid[(int)col][(int)row].color, col, (short)(row + 1), (short)(length + 1), false)) {
						if (!grid[(int)col][(int)row].marked) {
							removedCount++;
						}
						grid[(int)col][(int)row].marked = true;
						return true;
					}
					return false;
				}
				if (grid[(int)col][(int)row].matches(ballType)) {
					if (collectHorizontal(ballType, col, (short)(row + 1), (short)(length + 1), false)) {
						if (!grid[(int)col][(int)row].marked) {
							removedCount++;
						}
						grid[(int)col][(int)row].marked = true;
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		if (row < 10) {
			if (isFirst) {
				if (grid[(int)col][(int)row].color == 0) {
					return false;
				}
				if (grid[(int)col][(int)row].type == 3) {
					collectHorizontal(ballType, col, (short)(row + 1), (short)(length + 1), true);
					if (!grid[(int)col][(int)row].marked) {
						removedCount++;
					}
					grid[(int)col][(int)row].marked = true;
					grid[(int)col][(int)row].color = lastBallType;
					return true;
				}
				lastBallType = grid[(int)col][(int)row].color;
				collectHorizontal(grid[(int)col][(int)row].color, col, (short)(row + 1), (short)(length + 1), false);
				if (!grid[(int)col][(int)row].marked) {
					removedCount++;
				}
				grid[(int)col][(int)row].marked = true;
				return true;
			}
			if (grid[(int)col][(int)row].matches(ballType)) {
				collectHorizontal(ballType, col, (short)(row + 1), (short)(length + 1), false);
				if (!grid[(int)col][(int)row].marked) {
					removedCount++;
				}
				grid[(int)col][(int)row].marked = true;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Same scheme as collectVertical, stepping col + 1 and row + 1 together; both indices are
	 * checked because the diagonal can leave the board on either side.
	 */
	private boolean collectDiagonalDown(short ballType, short col, short row, short length, boolean isFirst) {
		if (length < lineLength) {
			if (col < 10 && row < 10) {
				if (isFirst) {
					if (grid[(int)col][(int)row].color == 0) {
						return false;
					}
					if (grid[(int)col][(int)row].type == 3) {
						if (collectDiagonalDown(ballType, (short)(col + 1), (short)(row + 1), (short)(length + 1), true)) {
							if (!grid[(int)col][(int)row].marked) {
								removedCount++;
							}
							grid[(int)col][(int)row].marked = true;
							grid[(int)col][(int)row].color = lastBallType;
							return true;
						}
						return false;
					}
					lastBallType = grid[(int)col][(int)row].color;
					if (collectDiagonalDown(grid[(int)col][(int)row].color, (short)(col + 1), (short)(row + 1), (short)(length + 1), false)) {
						if (!grid[(int)col][(int)row].marked) {
							removedCount++;
						}
						grid[(int)col][(int)row].marked = true;
						return true;
					}
					return false;
				}
				if (grid[(int)col][(int)row].matches(ballType)) {
					if (collectDiagonalDown(ballType, (short)(col + 1), (short)(row + 1), (short)(length + 1), false)) {
						if (!grid[(int)col][(int)row].marked) {
							removedCount++;
						}
						grid[(int)col][(int)row].marked = true;
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		if (col < 10 && row < 10) {
			if (isFirst) {
				if (grid[(int)col][(int)row].color == 0) {
					return false;
				}
				if (grid[(int)col][(int)row].type == 3) {
					collectDiagonalDown(ballType, (short)(col + 1), (short)(row + 1), (short)(length + 1), true);
					if (!grid[(int)col][(int)row].marked) {
						removedCount++;
					}
					grid[(int)col][(int)row].marked = true;
					grid[(int)col][(int)row].color = lastBallType;
					return true;
				}
				lastBallType = grid[(int)col][(int)row].color;
				collectDiagonalDown(grid[(int)col][(int)row].color, (short)(col + 1), (short)(row + 1), (short)(length + 1), false);
				if (!grid[(int)col][(int)row].marked) {
					removedCount++;
				}
				grid[(int)col][(int)row].marked = true;
				return true;
			}
			if (grid[(int)col][(int)row].matches(ballType)) {
				collectDiagonalDown(ballType, (short)(col + 1), (short)(row + 1), (short)(length + 1), false);
				if (!grid[(int)col][(int)row].marked) {
					removedCount++;
				}
				grid[(int)col][(int)row].marked = true;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Same scheme, stepping col - 1 and row + 1; col is checked against 0 because it falls, and
	 * row against 10 because it rises.
	 */
	private boolean collectDiagonalUp(short ballType, short col, short row, short length, boolean isFirst) {
		if (length < lineLength) {
			if (col >= 0 && row < 10) {
				if (isFirst) {
					if (grid[(int)col][(int)row].color == 0) {
						return false;
					}
					if (grid[(int)col][(int)row].type == 3) {
						if (collectDiagonalUp(ballType, (short)(col - 1), (short)(row + 1), (short)(length + 1), true)) {
							if (!grid[(int)col][(int)row].marked) {
								removedCount++;
							}
							grid[(int)col][(int)row].marked = true;
							grid[(int)col][(int)row].color = lastBallType;
							return true;
						}
						return false;
					}
					lastBallType = grid[(int)col][(int)row].color;
					if (collectDiagonalUp(grid[(int)col][(int)row].color, (short)(col - 1), (short)(row + 1), (short)(length + 1), false)) {
						if (!grid[(int)col][(int)row].marked) {
							removedCount++;
						}
						grid[(int)col][(int)row].marked = true;
						return true;
					}
					return false;
				}
				if (grid[(int)col][(int)row].matches(ballType)) {
					if (collectDiagonalUp(ballType, (short)(col - 1), (short)(row + 1), (short)(length + 1), false)) {
						if (!grid[(int)col][(int)row].marked) {
							removedCount++;
						}
						grid[(int)col][(int)row].marked = true;
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		if (col >= 0 && row < 10) {
			if (isFirst) {
				if (grid[(int)col][(int)row].color == 0) {
					return false;
				}
				if (grid[(int)col][(int)row].type == 3) {
					collectDiagonalUp(ballType, (short)(col - 1), (short)(row + 1), (short)(length + 1), true);
					if (!grid[(int)col][(int)row].marked) {
						removedCount++;
					}
					grid[(int)col][(int)row].marked = true;
					grid[(int)col][(int)row].color = lastBallType;
					return true;
				}
				lastBallType = grid[(int)col][(int)row].color;
				collectDiagonalUp(grid[(int)col][(int)row].color, (short)(col - 1), (short)(row + 1), (short)(length + 1), false);
				if (!grid[(int)col][(int)row].marked) {
					removedCount++;
				}
				grid[(int)col][(int)row].marked = true;
				return true;
			}
			if (grid[(int)col][(int)row].matches(ballType)) {
				collectDiagonalUp(ballType, (short)(col - 1), (short)(row + 1), (short)(length + 1), false);
				if (!grid[(int)col][(int)row].marked) {
					removedCount++;
				}
				grid[(int)col][(int)row].marked = true;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Marks the cells to remove and scores them, but removes nothing; the marks are cleared and
	 * the cells emptied later in state 2 of render. Four passes try a run from each cell where
	 * lineLength cells still fit, then the special types spread the marks, and removedCount n
	 * gives lastScore n(n + 1)/2. Returns true when anything was scored.
	 */
	private boolean resolveMatches() {
		lastScore = 0;
		removedCount = 0;
		short col;
		short row;
		for (row = 0; row < 10; row++) {
			// A run needs lineLength cells ahead in col, so starts stop at 10 - lineLength; with
			// lineLength 5 that is col 0 to 5.
			for (col = 0; col < 10 - lineLength + 1; col++) {
				if (grid[(int)col][(int)row].color != 0) {
					short ballType = grid[(int)col][(int)row].color;
					if (grid[(int)col][(int)row].type == 3) {
						collectVertical(ballType, col, row, (short)1, true);
					} else {
						collectVertical(ballType, col, row, (short)1, false);
					}
					// Skip the cells this run just marked so the run is not collected again from
					// its middle. The skip stops on the last marked cell, so the loop goes on at
					// the first cell after it.
					for (; col < 10 - lineLength && grid[(int)col][(int)row].marked && grid[(int)(col + 1)][(int)row].marked; col++) {
					}
				}
			}
		}
		// Second pass runs along row, with the same start bound and the same skip over marked
		// cells, the indices swapped.
		for (col = 0; col < 10; col++) {
			for (row = 0; row < 10 - lineLength + 1; row++) {
				if (grid[(int)col][(int)row].color != 0) {
					short ballType = grid[(int)col][(int)row].color;
					if (grid[(int)col][(int)row].type == 3) {
						collectHorizontal(ballType, col, row, (short)1, true);
					} else {
						collectHorizontal(ballType, col, row, (short)1, false);
					}
					for (; row < 10 - lineLength && grid[(int)col][(int)row].marked && grid[(int)col][(int)(row + 1)].marked; row++) {
					}
				}
			}
		}
		// Down-diagonal starts need room in both col and row. No skip is made here, so a long
		// diagonal run is walked again from its later cells, and the marked check in
		// collectDiagonalDown keeps those cells from being counted twice.
		for (col = 0; col < 10 - lineLength + 1; col++) {
			for (row = 0; row < 10 - lineLength + 1; row++) {
				if (grid[(int)col][(int)row].color != 0) {
					short ballType = grid[(int)col][(int)row].color;
					if (grid[(int)col][(int)row].type == 3) {
						collectDiagonalDown(ballType, col, row, (short)1, true);
					} else {
						collectDiagonalDown(ballType, col, row, (short)1, false);
					}
				}
			}
		}
		// An up-diagonal start needs col - lineLength + 1 to stay on the board, so col begins at
		// lineLength - 1; with lineLength 5 the starts are col 4 to 9.
		for (col = (short)(lineLength - 1); col < 10; col++) {
			for (row = 0; row < 10 - lineLength + 1; row++) {
				if (grid[(int)col][(int)row].color != 0) {
					short ballType = grid[(int)col][(int)row].color;
					if (grid[(int)col][(int)row].type == 3) {
						collectDiagonalUp(ballType, col, row, (short)1, true);
					} else {
						collectDiagonalUp(ballType, col, row, (short)1, false);
					}
				}
			}
		}
		boolean changed = true;
		// triggered records which type 1 and type 2 cells have already spread their marks in this
		// call, so each fires once.
		for (col = 0; col < 10; col++) {
			for (row = 0; row < 10; row++) {
				grid[(int)col][(int)row].triggered = false;
			}
		}
		// Type 1 also takes matching balls in its row and column, type 2 on its diagonals.
		while (changed) {
			// The sweep repeats while any cell fired, so a special marked by another special fires
			// in a later sweep; a firing cell counts once more beside the count it got when first
			// marked.
			changed = false;
			for (col = 0; col < 10; col++) {
				for (row = 0; row < 10; row++) {
					if (grid[(int)col][(int)row].marked) {
						if (grid[(int)col][(int)row].triggered) {
							continue;
						}
						if (grid[(int)col][(int)row].type == 1) {
							changed = true;
							grid[(int)col][(int)row].triggered = true;
							removedCount++;
							for (short i = 0; i < 10; i++) {
								if (!grid[(int)col][(int)i].marked) {
									if (grid[(int)col][(int)i].matches(grid[(int)col][(int)row].color)) {
										grid[(int)col][(int)i].marked = true;
										removedCount++;
									}
								}
								if (!grid[(int)i][(int)row].marked) {
									if (grid[(int)i][(int)row].matches(grid[(int)col][(int)row].color)) {
										grid[(int)i][(int)row].marked = true;
										removedCount++;
									}
								}
							}
						} else if (grid[(int)col][(int)row].type == 2) {
							changed = true;
							grid[(int)col][(int)row].triggered = true;
							removedCount++;
							// Cells on one anti-diagonal share col + row, and cells on one
							// diagonal share col - row. Example: from (3,5), sum 8 takes (4,4) and
							// (2,6), and diff -2 takes (4,6).
							int sum = col + row;
							int diff = col - row;
							for (short i = 0; i < 10; i++) {
								for (short j = 0; j < 10; j++) {
									if (i + j == sum && !grid[(int)i][(int)j].marked) {
										if (grid[(int)i][(int)j].matches(grid[(int)col][(int)row].color)) {
											grid[(int)i][(int)j].marked = true;
											removedCount++;
										}
									}
									if (i - j == diff && !grid[(int)i][(int)j].marked) {
										if (grid[(int)i][(int)j].matches(grid[(int)col][(int)row].color)) {
											grid[(int)i][(int)j].marked = true;
											removedCount++;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Reset before the type 4 scan so bonusPending reflects only this call; state 2 of render
		// reads it to resolve again once the painted neighbours are in place.
		bonusPending = false;
		// Type 4 paints its unmarked neighbours in its own color.
		for (col = 0; col < 10; col++) {
			for (row = 0; row < 10; row++) {
				if (grid[(int)col][(int)row].type == 4 && grid[(int)col][(int)row].marked) {
					bonusPending = true;
					removedCount++;
					// The col and row guards keep the eight neighbour checks on the board; empty
					// cells and cells already marked keep their colour.
					if (col > 0) {
						if (row > 0 && !grid[(int)(col - 1)][(int)(row - 1)].marked && grid[(int)(col - 1)][(int)(row - 1)].color != 0) {
							grid[(int)(col - 1)][(int)(row - 1)].color = grid[(int)col][(int)row].color;
						}
						if (!grid[(int)(col - 1)][(int)row].marked && grid[(int)(col - 1)][(int)row].color != 0) {
							grid[(int)(col - 1)][(int)row].color = grid[(int)col][(int)row].color;
						}
						if (row < 9 && !grid[(int)(col - 1)][(int)(row + 1)].marked && grid[(int)(col - 1)][(int)(row + 1)].color != 0) {
							grid[(int)(col - 1)][(int)(row + 1)].color = grid[(int)col][(int)row].color;
						}
					}
					if (row > 0 && !grid[(int)col][(int)(row - 1)].marked && grid[(int)col][(int)(row - 1)].color != 0) {
						grid[(int)col][(int)(row - 1)].color = grid[(int)col][(int)row].color;
					}
					if (row < 9 && !grid[(int)col][(int)(row + 1)].marked && grid[(int)col][(int)(row + 1)].color != 0) {
						grid[(int)col][(int)(row + 1)].color = grid[(int)col][(int)row].color;
					}
					if (col < 9) {
						if (row > 0 && !grid[(int)(col + 1)][(int)(row - 1)].marked && grid[(int)(col + 1)][(int)(row - 1)].color != 0) {
							grid[(int)(col + 1)][(int)(row - 1)].color = grid[(int)col][(int)row].color;
						}
						if (!grid[(int)(col + 1)][(int)row].marked && grid[(int)(col + 1)][(int)row].color != 0) {
							grid[(int)(col + 1)][(int)row].color = grid[(int)col][(int)row].color;
						}
						if (row < 9 && !grid[(int)(col + 1)][(int)(row + 1)].marked && grid[(int)(col + 1)][(int)(row + 1)].color != 0) {
							grid[(int)(col + 1)][(int)(row + 1)].color = grid[(int)col][(int)row].color;
						}
					}
				}
			}
		}
		// Type 5 takes every matching ball on the board.
		for (col = 0; col < 10; col++) {
			for (row = 0; row < 10; row++) {
				if (grid[(int)col][(int)row].type == 5 && grid[(int)col][(int)row].marked) {
					short ballType = grid[(int)col][(int)row].color;
					removedCount++;
					for (short i = 0; i < 10; i++) {
						for (short j = 0; j < 10; j++) {
							if (!grid[(int)i][(int)j].marked && grid[(int)i][(int)j].matches(ballType)) {
								grid[(int)i][(int)j].marked = true;
								removedCount++;
							}
						}
					}
				}
			}
		}
		// Triangular score, 1 + 2 + ... + n for n counted cells. Example: 5 cells give 15 and 6
		// cells give 21.
		lastScore = (1 + removedCount) * removedCount / 2;
		totalScore += lastScore;
		// The selection highlight is cleared on each cell whether or not anything scored.
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				grid[i][j].selected = false;
			}
		}
		// lastScore is 0 only when removedCount is 0, since n(n + 1)/2 is positive for any n of 1
		// or more.
		if (lastScore == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Queues count pending balls, not real ones: each goes into a random cell that is empty and
	 * not already pending, found by retrying. The retry loop cannot end unless at least count such
	 * cells exist, so callers keep count within the free space.
	 */
	private static void spawnBalls(short count) {
		for (short i = 0; i < count; i++) {
			short col = randomInt(10);
			short row = randomInt(10);
			while (grid[col][row].color != 0 || grid[col][row].pending) {
				col = randomInt(10);
				row = randomInt(10);
			}
			short specialType;
			// A special type comes with a chance of spawnChance percent, and a spawnChance of 0 or
			// below never passes; the type is then forcedBallType when set, otherwise a random
			// type from 1 to 5.
			if (randomInt(100) < spawnChance) {
				if (forcedBallType != 0) {
					specialType = (short)forcedBallType;
				} else {
					specialType = (short)(randomInt(5) + 1);
				}
				// Type 5 is kept only when randomInt(100) is at most 25, 26 times in 100, and the
				// ball is plain otherwise. Example with spawnChance 40 and no forced type: 0.4 ×
				// 0.2 × 0.26, about 2 balls in 100 are type 5.
				if (specialType == 5 && randomInt(100) > 25) {
					specialType = 0;
				}
			} else {
				specialType = 0;
			}
			// Colours run from 1 to colorCount, leaving 0 to mean an empty cell.
			grid[col][row].setPending((short)(LinesGame.randomInt(colorCount) + 1), specialType);
		}
	}

	/**
	 * setMode(4) is the only setup done here; the board itself is built in startGame.
	 */
	public LinesGame() {
		setMode(4);
	}

	/**
	 * Called once per frame: it handles the start key, the win and loss checks and the keys, then
	 * draws the board for the current state. Keys are acted on only in state 0, and while state is
	 * 1 they are not even read, so a move in progress cannot be changed.
	 */
	public final void render(Graphics g2) {
		// The start key toggles running and the loop; clearing its flag makes one press toggle
		// once, and in that frame no game logic runs, only drawing.
		if (keys[keyStart]) {
			if (running) {
				running = false;
				stopLoop();
			} else {
				running = true;
				startLoop();
			}
			keys[keyStart] = false;
		} else {
			// 1: goal reached, 2: game lost
			int gameOverState;
			if (running && state != 2) {
				// Checked in this order: all stages done or scoreGoal reached wins (1); ballCount
				// of 100 or an elapsed time past timeLimitSeconds loses (2). A zero goal or limit
				// switches that check off. No check runs while state is 2, so a full board whose
				// lines are still vanishing is not judged until they are gone.
				gameOverState = stageIndex == stages.length ? 1 :
							LinesGame.scoreGoal != 0 && totalScore >= LinesGame.scoreGoal ? 1 :
							ballCount >= 100 ? 2 :
							timeLimitSeconds != 0 && timeLimitSeconds < (System.currentTimeMillis() - startTime) / 1000 ? 2 : 0;
				switch (gameOverState) {
				case 1:
					clearSave("qlines.save");
					// A win raises unlockedLevel only when this level was the highest unlocked and
					// is not 24, then saves progress.
					if (level == GameBase.unlockedLevel) {
						if (level != 24) {
							GameBase.unlockedLevel++;
							saveProgress();
						}
					}
					// Free play at level -42 shows screen 18 on either outcome; other levels
					// choose their own screen, and a loss stores the level in retryLevel.
					if (level == -42) {
						showScreen(18);
					} else if (level == 24) {
						showScreen(21);
					} else {
						showScreen(19);
					}
					break;
				case 2:
					clearSave("qlines.save");
					if (level == -42) {
						showScreen(18);
					} else {
						showScreen(20);
						GameBase.retryLevel = level;
					}
				}
			}
			// Sprites.frameCounter advances once in a render call only after more than 90 ms, and
			// wraps at 1000, so its pace does not follow how often render runs.
			long now = System.currentTimeMillis();
			if (lastTickTime + 90 < now) {
				Sprites.frameCounter++;
				Sprites.frameCounter %= 1000;
				lastTickTime = now;
			}
			// The quit key stops the loop if it runs, clears its flag and shows screen 0.
			if (keys[quit]) {
				if (running) {
					stopLoop();
				}
				keys[quit] = false;
				showScreen(0);
			} else if (state != 1) {
				// Any held key counts as input and restarts the wait before the idle hint.
				for (int i = 0; i < keys.length; i++) {
					if (keys[i]) {
						lastInputTime = now;
						break;
					}
				}
				
				if (state == 0) {
					// The up and down keys change cursorRow, and keys[0] and rightKey change
					// cursorCol. Each wraps between 0 and 9, and clearing the flag makes one press
					// move one cell.
					if (keys[upKey]) {
						if (cursorRow > 0) {
							cursorRow--;
						} else {
							cursorRow = 9;
						}
						keys[upKey] = false;
					} else if (keys[downKey]) {
						if (cursorRow < 9) {
							cursorRow++;
						} else {
							cursorRow = 0;
						}
						keys[downKey] = false;
					} else if (keys[0]) {
						if (cursorCol > 0) {
							cursorCol--;
						} else {
							cursorCol = 9;
						}
						keys[0] = false;
					} else if (keys[rightKey]) {
						if (cursorCol < 9) {
							cursorCol++;
						} else {
							cursorCol = 0;
						}
						keys[rightKey] = false;
					} else if (keys[fireKey]) {
						// The two branches differ only for fire on a ball: with no special
						// selected it moves the selection there, even to the same cell, while with
						// a special selected, fire on the selected cell itself starts a
						// zero-length move so the special fires where it stands.
						if (!specialSelected) {
							// With nothing selected, fire on a ball selects it; fire on an empty
							// cell does nothing.
							if (selectedCol == -1 && grid[(int)cursorCol][(int)cursorRow].color != 0) {
								selectedCol = cursorCol;
								selectedRow = cursorRow;
								grid[(int)selectedCol][(int)selectedRow].selected = true;
								// Types 0 and 3 move like plain balls. Any other type sets
								// specialSelected, so the ball fires when it arrives, or at once for type 5.
								if (grid[(int)selectedCol][(int)selectedRow].type == 0 || grid[(int)selectedCol][(int)selectedRow].type == 3) {
									specialSelected = false;
								} else {
									specialSelected = true;
									if (grid[(int)selectedCol][(int)selectedRow].type == 5) {
										MidiPlayer.playSound(1);
										
										// Type 5 takes its colour from Sprites.frameCounter: the
										// value mod 18, with 0 read as 18, falls into six groups
										// of three. Example: a counter of 20 gives 2, group 0,
										// colour 4; a counter of 36 gives 18, group 5, colour 1.
										short rand = (short)(Sprites.frameCounter % 18);
										if (rand == 0) rand = 18;
										switch ((rand-1)/3) {
										case 0:
											grid[(int)selectedCol][(int)selectedRow].color = 4;
											break;
										case 1:
											grid[(int)selectedCol][(int)selectedRow].color = 5;
											break;
										case 2:
											grid[(int)selectedCol][(int)selectedRow].color = 3;
											break;
										case 3:
											grid[(int)selectedCol][(int)selectedRow].color = 6;
											break;
										case 4:
											grid[(int)selectedCol][(int)selectedRow].color = 2;
											break;
										case 5:
											grid[(int)selectedCol][(int)selectedRow].color = 1;
											break;
										}
										
										// Marked in place with the selection cleared, the type 5
										// ball fires at once; the marked type 5 cell counts
										// itself, so resolveMatches returns true and state 2
										// starts the removal.
										grid[(int)selectedCol][(int)selectedRow].marked = true;
										selectedCol = selectedRow = -1;
										if (resolveMatches()) {
											needsRedraw = false;
											Sprites.frameCounter = 0;
											state = 2;
										}
									}
								}
							} else if (selectedCol != -1) {
								// A move needs an empty target with a free route, and findPath
								// also marks that route with -42 for state 1 to follow.
								// moveProgress starts at 15 so the first state 1 frame picks a
								// direction at once.
								if (grid[(int)cursorCol][(int)cursorRow].color == 0) {
									if (findPath(selectedCol, selectedRow, cursorCol, cursorRow)) {
										grid[(int)selectedCol][(int)selectedRow].selected = false;
										state = 1;
										moveProgress = 15;
										moveDirection = 0;
									}
								} else {
									// Fire on another ball moves the selection to it, with the
									// same special handling as a fresh selection.
									grid[(int)selectedCol][(int)selectedRow].selected = false;
									selectedCol = cursorCol;
									selectedRow = cursorRow;
									grid[(int)selectedCol][(int)selectedRow].selected = true;
									if (grid[(int)selectedCol][(int)selectedRow].type == 0 || grid[(int)selectedCol][(int)selectedRow].type == 3) {
										specialSelected = false;
									} else {
										specialSelected = true;
										if (grid[(int)selectedCol][(int)selectedRow].type == 5) {
											MidiPlayer.playSound(1);
											
											short rand = (short)(Sprites.frameCounter % 18);
											if (rand == 0) rand = 18;
											switch ((rand-1)/3) {
											case 0:
												grid[(int)selectedCol][(int)selectedRow].color = 4;
												break;
											case 1:
												grid[(int)selectedCol][(int)selectedRow].color = 5;
												break;
											case 2:
												grid[(int)selectedCol][(int)selectedRow].color = 3;
												break;
											case 3:
												grid[(int)selectedCol][(int)selectedRow].color = 6;
												break;
											case 4:
												grid[(int)selectedCol][(int)selectedRow].color = 2;
												break;
											case 5:
												grid[(int)selectedCol][(int)selectedRow].color = 1;
												break;
											}
											
											grid[(int)selectedCol][(int)selectedRow].marked = true;
											selectedCol = selectedRow = -1;
											if (resolveMatches()) {
												needsRedraw = false;
												Sprites.frameCounter = 0;
												state = 2;
											}
										}
									}
								}
							}
							keys[fireKey] = false;
						} else {
							if (selectedCol == -1 && grid[(int)cursorCol][(int)cursorRow].color != 0) {
								selectedCol = cursorCol;
								selectedRow = cursorRow;
								grid[(int)selectedCol][(int)selectedRow].selected = true;
								if (grid[(int)selectedCol][(int)selectedRow].type == 0 || grid[(int)selectedCol][(int)selectedRow].type == 3) {
									specialSelected = false;
								} else {
									specialSelected = true;
									if (grid[(int)selectedCol][(int)selectedRow].type == 5) {
										MidiPlayer.playSound(1);
										
										short rand = (short)(Sprites.frameCounter % 18);
										if (rand == 0) rand = 18;
										switch ((rand-1)/3) {
										case 0:
											grid[(int)selectedCol][(int)selectedRow].color = 4;
											break;
										case 1:
											grid[(int)selectedCol][(int)selectedRow].color = 5;
											break;
										case 2:
											grid[(int)selectedCol][(int)selectedRow].color = 3;
											break;
										case 3:
											grid[(int)selectedCol][(int)selectedRow].color = 6;
											break;
										case 4:
											grid[(int)selectedCol][(int)selectedRow].color = 2;
											break;
										case 5:
											grid[(int)selectedCol][(int)selectedRow].color = 1;
											break;
										}
										
										grid[(int)selectedCol][(int)selectedRow].marked = true;
										selectedCol = selectedRow = -1;
										if (resolveMatches()) {
											needsRedraw = false;
											Sprites.frameCounter = 0;
											state = 2;
										}
									}
								}
							} else if (selectedCol != -1) {
								// Fire on the selected special itself starts a move with direction
								// 0; state 1 then finds the ball already at the cursor and fires
								// it where it stands.
								if (cursorCol == selectedCol && cursorRow == selectedRow) {
									grid[(int)selectedCol][(int)selectedRow].selected = false;
									state = 1;
									moveDirection = 0;
									moveProgress = 15;
								} else if (grid[(int)cursorCol][(int)cursorRow].color == 0) {
									if (findPath(selectedCol, selectedRow, cursorCol, cursorRow)) {
										grid[(int)selectedCol][(int)selectedRow].selected = false;
										state = 1;
										moveDirection = 0;
										moveProgress = 15;
									}
								} else {
									grid[(int)selectedCol][(int)selectedRow].selected = false;
									selectedCol = cursorCol;
									selectedRow = cursorRow;
									grid[(int)selectedCol][(int)selectedRow].selected = true;
									if (grid[(int)selectedCol][(int)selectedRow].type == 0 || grid[(int)selectedCol][(int)selectedRow].type == 3) {
										specialSelected = false;
									} else {
										specialSelected = true;
										if (grid[(int)selectedCol][(int)selectedRow].type == 5) {
											MidiPlayer.playSound(1);
											
											short rand = (short)(Sprites.frameCounter % 18);
											if (rand == 0) rand = 18;
											switch ((rand-1)/3) {
											case 0:
												grid[(int)selectedCol][(int)selectedRow].color = 4;
												break;
											case 1:
												grid[(int)selectedCol][(int)selectedRow].color = 5;
												break;
											case 2:
												grid[(int)selectedCol][(int)selectedRow].color = 3;
												break;
											case 3:
												grid[(int)selectedCol][(int)selectedRow].color = 6;
												break;
											case 4:
												grid[(int)selectedCol][(int)selectedRow].color = 2;
												break;
											case 5:
												grid[(int)selectedCol][(int)selectedRow].color = 1;
												break;
											}
											
											grid[(int)selectedCol][(int)selectedRow].marked = true;
											selectedCol = selectedRow = -1;
											if (resolveMatches()) {
												needsRedraw = false;
												Sprites.frameCounter = 0;
												state = 2;
											}
										}
									}
								}
							}
							keys[fireKey] = false;
						}
					}
				}
			}
		}
		// While paused only a message and one sprite are drawn, not the board.
		if (!running) {
			TextRenderer.draw(g2, 42, screenWidth / 2, screenHeight / 2, 5);
			Sprites.drawSprite(g2, 136, 186, 190, 20, drawOption, false);
		} else {
			// Each frame the full screen is cleared, filled and given the background before the
			// status line and the board are drawn.
			g2.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
			g2.setColor(4724756);
			g2.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
			Sprites.drawBackground(g2, 0, 0, 0, false, new int[] {0, 0, screenWidth, screenHeight});
			
			// Elapsed seconds when there is no limit, otherwise seconds left. Example: 125 s
			// elapsed with no limit draws minutes 2 at x 62 and seconds 05 at x 86, the seconds
			// padded to two digits.
			long time = timeLimitSeconds == 0 ? (System.currentTimeMillis() - startTime) / 1000 : timeLimitSeconds - (System.currentTimeMillis() - startTime) / 1000;
			Sprites.drawSprite(g2, 132, 4, 3, 20, drawOption, false);
			if (timeLimitSeconds == 0) drawScoreDigits(g2, time % 60, 86, 2);
			else drawTimerDigits(g2, time % 60, 86, 2);
			Sprites.drawSprite(g2, 120, 66, 3, 24, drawOption, false);
			if (timeLimitSeconds == 0) drawScoreDigits(g2, time / 60, 62, 1);
			else drawTimerDigits(g2, time / 60, 62, 1);
			
			// With a goal, the digits show the points still needed, never below 0; otherwise the
			// total score.
			if (LinesGame.scoreGoal == 0) drawScoreDigits(g2, totalScore, 204, 1);
			else drawTimerDigits(g2, totalScore < LinesGame.scoreGoal ? LinesGame.scoreGoal - totalScore : 0, 204, 1);
			
			short i;
			switch (state) {
			case 0: {
				// Cell (i, j) is drawn at x 36 + 15i and y 28 + 15j, so col runs along x and row
				// along y in 15-pixel steps; pending cells are drawn too.
				for (i = 0; i < 10; i++) {
					for (short j = 0; j < 10; j++) {
						if (grid[(int)i][(int)j].pending || grid[(int)i][(int)j].color != 0) {
							grid[(int)i][(int)j].draw(g2, 36 + (i * 15), 28 + (j * 15));
						}
					}
				}
				Sprites.drawFrame(g2, 12, 36 + (15 * cursorCol), 28 + (15 * cursorRow), 0, 1, false, drawOption);
				
				// After a while without input, bounce a random ball as a hint.
				long now = System.currentTimeMillis();
				// ballCount > 0 guards the search below, which retries until it finds a ball. A
				// hint comes at most every 2 s, and only after 5 s without a key.
				if (ballCount > 0 && lastInputTime + 5000 <= now && lastHintTime + 2000 <= now) {
					lastHintTime = now;
					short col = LinesGame.randomInt(10);
					short row = LinesGame.randomInt(10);
					while (grid[(int)col][(int)row].color == 0) {
						col = LinesGame.randomInt(10);
						row = LinesGame.randomInt(10);
					}
					grid[(int)col][(int)row].bounce();
				}
				
				break;
			}
			case 1:
				// A step ends when moveProgress reaches 15: moveTo is given the next cell on the
				// route, the cell left behind is set back to -1 so it no longer reads as part of
				// the route, and the selection follows.
				if (moveProgress >= 15) {
					switch (moveDirection) {
					case 1:
						grid[(int)selectedCol][(int)selectedRow].moveTo(grid[(int)selectedCol][(int)(selectedRow - 1)]);
						grid[(int)selectedCol][(int)selectedRow].distance = -1;
						selectedRow--;
						break;
					case 2:
						grid[(int)selectedCol][(int)selectedRow].moveTo(grid[(int)selectedCol][(int)(selectedRow + 1)]);
						grid[(int)selectedCol][(int)selectedRow].distance = -1;
						selectedRow++;
						break;
					case 3:
						grid[(int)selectedCol][(int)selectedRow].moveTo(grid[(int)(selectedCol - 1)][(int)selectedRow]);
						grid[(int)selectedCol][(int)selectedRow].distance = -1;
						selectedCol--;
						break;
					case 4:
						grid[(int)selectedCol][(int)selectedRow].moveTo(grid[(int)(selectedCol + 1)][(int)selectedRow]);
						grid[(int)selectedCol][(int)selectedRow].distance = -1;
						selectedCol++;
						break;
					}
					// The ball is drawn at its new cell with no offset for this frame.
					grid[(int)selectedCol][(int)selectedRow].drawMoving(g2, 36 + (selectedCol * 15), 28 + (selectedRow * 15), true);
					// Arrival at the cursor ends the move. A special is marked so it fires; a
					// plain ball scores only if the board now holds a run, and if not the round
					// goes to state 4 to place new balls.
					if (selectedCol == cursorCol && selectedRow == cursorRow) {
						if (specialSelected) {
							grid[(int)selectedCol][(int)selectedRow].marked = true;
							if (resolveMatches()) {
								needsRedraw = false;
								Sprites.frameCounter = 0;
								MidiPlayer.playSound(3);
								state = 2;
							}
						} else {
							if (resolveMatches()) {
								needsRedraw = false;
								Sprites.frameCounter = 0;
								MidiPlayer.playSound(3);
								state = 2;
							} else {
								// A ball that lands on a pending cell pushes that pending colour
								// and type to another random cell that is empty and not pending.
								if (grid[(int)selectedCol][(int)selectedRow].pending) {
									grid[(int)selectedCol][(int)selectedRow].pending = false;
									short col = LinesGame.randomInt(10);
									short row = LinesGame.randomInt(10);
									while (grid[(int)col][(int)row].color != 0 || grid[(int)col][(int)row].pending) {
										col = LinesGame.randomInt(10);
										row = LinesGame.randomInt(10);
									}
									grid[(int)col][(int)row].setPending(grid[(int)selectedCol][(int)selectedRow].getPendingColor(), grid[(int)selectedCol][(int)selectedRow].getPendingType());
								}
								state = 4;
								Sprites.frameCounter = 0;
								needsRedraw = false;
							}
						}
						// The selection is cleared and the board drawn with no moving offset, and
						// break skips the rest of state 1 for this frame.
						selectedRow = selectedCol = -1;
						for (i = 0; i < 10; i++) {
							for (short j = 0; j < 10; j++) {
								if (grid[(int)i][(int)j].pending || grid[(int)i][(int)j].color != 0) {
									grid[(int)i][(int)j].draw(g2, 36 + (i * 15), 28 + (j * 15));
								}
							}
						}
						break;
					}
					// Follow the path marked by findPath.
					if (selectedRow > 0 && grid[(int)selectedCol][(int)(selectedRow - 1)].distance == -42) {
						moveDirection = 1;
					} else if (selectedRow < 9 && grid[(int)selectedCol][(int)(selectedRow + 1)].distance == -42) {
						moveDirection = 2;
					} else if (selectedCol > 0 && grid[(int)(selectedCol - 1)][(int)selectedRow].distance == -42) {
						moveDirection = 3;
					} else if (selectedCol < 9 && grid[(int)(selectedCol + 1)][(int)selectedRow].distance == -42) {
						moveDirection = 4;
					}
					// moveProgress restarts at 0 for the step to the next cell.
					moveProgress = 0;
				}
				// The moving ball is left out of this loop and drawn after it, offset by
				// moveProgress pixels toward the next cell.
				for (i = 0; i < 10; i++) {
					for (short j = 0; j < 10; j++) {
						if ((i != selectedCol || j != selectedRow)
							&& (grid[(int)i][(int)j].pending || grid[(int)i][(int)j].color != 0)) {
							grid[(int)i][(int)j].draw(g2, 36 + (i * 15), 28 + (j * 15));
						}
					}
				}
				switch (moveDirection) {
				case 1:
					grid[(int)selectedCol][(int)selectedRow].drawMoving(g2, 
								  36 + (selectedCol * 15),
								  28 + (selectedRow * 15) - moveProgress, true);
					break;
				case 2:
					grid[(int)selectedCol][(int)selectedRow].drawMoving(g2, 
								  36 + (selectedCol * 15),
								  28 + (selectedRow * 15) + moveProgress, true);
					break;
				case 3:
					grid[(int)selectedCol][(int)selectedRow].drawMoving(g2, 
								  36 + (selectedCol * 15) - moveProgress,
								  28 + (selectedRow * 15), true);
					break;
				case 4:
					grid[(int)selectedCol][(int)selectedRow].drawMoving(g2, 
								  36 + (selectedCol * 15) + moveProgress,
								  28 + (selectedRow * 15), true);
					break;
				}
				// At 7 pixels a frame the ball shows offsets 0, 7 and 14, and at 21 the next frame
				// steps it, so each cell takes three frames.
				moveProgress += 7;
				break;
			case 2:
				// State 2 runs in two phases. While needsRedraw is false the marked balls are
				// drawn vanishing; once a frame passes in which no drawVanishing call returns
				// true, needsRedraw stays true and the next frame removes them.
				if (needsRedraw) {
					// The removal counts as activity, so the idle hint restarts its wait.
					lastHintTime = lastInputTime = System.currentTimeMillis();
					moveProgress = 0;
					for (i = 0; i < 10; i++) {
						for (short j = 0; j < 10; j++) {
							if (grid[(int)i][(int)j].marked) {
								grid[(int)i][(int)j].marked = false;
								grid[(int)i][(int)j].color = 0;
								grid[(int)i][(int)j].type = 0;
								// Each marked cell is emptied, loses its type, and lowers
								// ballCount by one.
								ballCount--;
							}
						}
					}
					state = 0;
					// A type 4 paint can complete new runs, so another resolve comes first;
					// specialSelected is read only when no bonus is pending and is cleared only
					// here. A used special leads to state 4 and new balls, while a plain line
					// removal returns to state 0 with none.
					if (bonusPending) {
						bonusPending = false;
						if (resolveMatches()) {
							needsRedraw = false;
							Sprites.frameCounter = 0;
							MidiPlayer.playSound(3);
							state = 2;
						}
					} else {
						if (specialSelected) {
							state = 4;
							Sprites.frameCounter = 0;
							needsRedraw = false;
							specialSelected = false;
						}
					}
					for (i = 0; i < 10; i++) {
						for (short j = 0; j < 10; j++) {
							if (grid[(int)i][(int)j].pending || grid[(int)i][(int)j].color != 0) {
								grid[(int)i][(int)j].draw(g2, 36 + (i * 15), 28 + (j * 15));
							}
						}
					}
				} else {
					// The animation counts as done unless some drawVanishing call below returns
					// true.
					needsRedraw = true;
					for (i = 0; i < 10; i++) {
						for (short j = 0; j < 10; j++) {
							if (grid[(int)i][(int)j].marked) {
								if (grid[(int)i][(int)j].color != 0) {
									if (grid[(int)i][(int)j].drawVanishing(g2, 36 + (i * 15), 28 + (j * 15))) {
										needsRedraw = false;
									}
								}
							} else if (grid[(int)i][(int)j].color != 0 || grid[(int)i][(int)j].pending) {
								grid[(int)i][(int)j].draw(g2, 36 + (i * 15), 28 + (j * 15));
							}
						}
					}
				}
				break;
			case 4:
				// Previews are drawn first. firstPreviewSprite holds the first one drawn this round,
				// and when its animation ends the pending balls become real.
				if (needsRedraw && Sprites.animationFinished(firstPreviewSprite, 0)) {
					for (i = 0; i < 10; i++) {
						for (short j = 0; j < 10; j++) {
							if (grid[(int)i][(int)j].pending) {
								grid[(int)i][(int)j].placePending();
								// Each pending cell becomes a real ball and is counted in
								// ballCount.
								ballCount++;
							}
						}
					}
					// Only free cells are filled: at ballCount 97 three are queued, at 98 two, at
					// 99 one, and at 100 none, which keeps the retry loop in spawnBalls finite.
					if (ballCount < 98) {
						spawnBalls((short)3);
					} else if (ballCount == 98) {
						spawnBalls((short)2);
					} else if (ballCount == 99) {
						spawnBalls((short)1);
					}
					// Balls that land can complete runs themselves, and such a removal runs before
					// input is taken again.
					if (resolveMatches()) {
						needsRedraw = false;
						Sprites.frameCounter = 0;
						MidiPlayer.playSound(3);
						state = 2;
					} else {
						state = 0;
					}
					for (i = 0; i < 10; i++) {
						for (short j = 0; j < 10; j++) {
							if (grid[(int)i][(int)j].pending || grid[(int)i][(int)j].color != 0) {
								grid[(int)i][(int)j].draw(g2, 36 + (i * 15), 28 + (j * 15));
							}
						}
					}
				} else {
					// Each pending cell draws a preview sprite chosen by its pending colour, where
					// colours 1 to 6 give sprites 5, 0, 1, 3, 2 and 4; any other colour draws
					// nothing.
					for (i = 0; i < 10; i++) {
						for (short j = 0; j < 10; j++) {
							if (grid[(int)i][(int)j].pending) {
								drawingSprite = true;
								switch (grid[(int)i][(int)j].getPendingColor()) {
								case 1:
									spriteIndex = 5;
									break;
								case 2:
									spriteIndex = 0;
									break;
								case 3:
									spriteIndex = 1;
									break;
								case 4:
									spriteIndex = 3;
									break;
								case 5:
									spriteIndex = 2;
									break;
								case 6:
									spriteIndex = 4;
									break;
								default:
									drawingSprite = false;
									break;
								}
								if (drawingSprite) {
									Sprites.drawSprite(g2, spriteIndex, 36 + (i * 15), 28 + (j * 15) - 1, 0, false, drawOption);
									// Each entry into state 4 sets needsRedraw false, so only the
									// first preview of the first frame records its sprite, and
									// later frames keep it.
									if (!needsRedraw) {
										firstPreviewSprite = spriteIndex;
										needsRedraw = true;
									}
								}
							} else if (grid[(int)i][(int)j].color != 0) {
								grid[(int)i][(int)j].draw(g2, 36 + (i * 15), 28 + (j * 15));
							}
						}
					}
				}
			}
			
			// These two sprites are drawn last, over the board, whenever the game runs.
			Sprites.drawSprite(g2, 135, 186, 190, 20, drawOption, false);
			Sprites.drawSprite(g2, 137, 5, 190, 20, drawOption, false);
		}
	}

	/**
	 * Id 2 starts a MidiPlayer on its own thread and then starts the music; id 1 opens the
	 * resource named ch through Sprites and only prints a failure; id 0 and any other id do
	 * nothing.
	 */
	public final void onAction(int id) {
		switch (id) {
		case 2:
			new Thread(new MidiPlayer()).start();
			MidiPlayer.startMusic();
			break;
		case 1:
			try {
				Sprites.open("ch");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 0:
		}
	}

	/**
	 * Resets score, board and timers for a new round and must run before render draws the board.
	 * Level -42 takes its rules from difficulty, and any other level from its levelTable row.
	 */
	public final void startGame(int level) {
		lastBallType = 2;
		lastHintTime = lastInputTime = startTime = System.currentTimeMillis();
		totalScore = 0;
		grid = new Cell[10][10];
		cursorCol = cursorRow = 0;
		ballCount = 0;
		LinesGame.level = level;
		switch (level) {
		case -42:
			forcedBallType = 0;
			// A spawnChance of -1 is kept, which turns specials off; otherwise difficulty 0 gives
			// 40 and difficulty 1 gives 20 percent. lineLength is difficulty + 4, so difficulty 1
			// means runs of 5.
			if (spawnChance != -1) {
				spawnChance = 40 / (difficulty + 1);
			}
			lineLength = difficulty + 4;
			timeLimitSeconds = 0;
			scoreGoal = 0;
			break;
		default:
			// A levelTable row holds, in order, lineLength, spawnChance, forcedBallType,
			// timeLimitSeconds and scoreGoal.
			lineLength = levelTable[level][0];
			spawnChance = levelTable[level][1];
			forcedBallType = levelTable[level][2];
			timeLimitSeconds = levelTable[level][3];
			scoreGoal = levelTable[level][4];
		}
		cursorCol = 0;
		cursorRow = 0;
		state = 0;
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				grid[i][j] = new Cell((short)0, (short)0);
			}
		}
		short row;
		short col;
		// Five real balls are placed directly, with the same special-type odds as spawnBalls, so
		// the round starts with ballCount 5 and three pending balls.
		for (int i = 0; i < 5; i++) {
			col = LinesGame.randomInt(10);
			row = LinesGame.randomInt(10);
			while (grid[col][row].color != 0) {
				col = LinesGame.randomInt(10);
				row = LinesGame.randomInt(10);
			}
			grid[col][row].color = (short)(LinesGame.randomInt(colorCount) + 1);
			short specialType;
			if (randomInt(100) < spawnChance) {
				if (forcedBallType != 0) {
					specialType = (short)forcedBallType;
				} else {
					specialType = (short)(randomInt(5) + 1);
				}
				if (specialType == 5 && randomInt(100) > 25) {
					specialType = 0;
				}
			} else {
				specialType = 0;
			}
			grid[col][row].type = specialType;
		}
		ballCount = 5;
		spawnBalls((short)3);
		state = 0;
		running = true;
		// The image in Sprites.images[1] is chosen by lineLength; lengths outside 4 to 7 keep the
		// image already there, and a load failure is only printed.
		switch (lineLength) {
			case 4:
				try {
					Sprites.images[1] = Image.createImage("/1.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 5:
				try {
					Sprites.images[1] = Image.createImage("/1b.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 6:
				try {
					Sprites.images[1] = Image.createImage("/1c.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 7:
				try {
					Sprites.images[1] = Image.createImage("/1d.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	public final void halt() {
		stopLoop();
	}

	/**
	 * Resetting the input and hint times keeps the pause from counting as idle time, which would
	 * show a hint as soon as play resumes.
	 */
	public final void resume() {
		lastHintTime = lastInputTime = System.currentTimeMillis();
		running = true;
		startLoop();
	}
	/**
	 * Draws the number right to left from x_pos, 10 pixels per digit, with sprites 110 to 119 for
	 * digits 0 to 9. At least minDigits digits are drawn, so leading zeros pad, and 0 with
	 * minDigits 1 draws a single 0. Example: 305 at x 204 draws 5 at 204, 0 at 194 and 3 at 184.
	 */
	private void drawScoreDigits(Graphics g2, long score, int x_pos, int minDigits) {
		long remainder;
		for (; score != 0 || minDigits > 0; x_pos -= 10) {
			remainder = score % 10;
			score /= 10;
			switch ((int)remainder) {
			case 0:
				Sprites.drawSprite(g2, 110, x_pos, 3, 24, drawOption, false);
				break;
			case 1:
				Sprites.drawSprite(g2, 111, x_pos, 3, 24, drawOption, false);
				break;
			case 2:
				Sprites.drawSprite(g2, 112, x_pos, 3, 24, drawOption, false);
				break;
			case 3:
				Sprites.drawSprite(g2, 113, x_pos, 3, 24, drawOption, false);
				break;
			case 4:
				Sprites.drawSprite(g2, 114, x_pos, 3, 24, drawOption, false);
				break;
			case 5:
				Sprites.drawSprite(g2, 115, x_pos, 3, 24, drawOption, false);
				break;
			case 6:
				Sprites.drawSprite(g2, 116, x_pos, 3, 24, drawOption, false);
				break;
			case 7:
				Sprites.drawSprite(g2, 117, x_pos, 3, 24, drawOption, false);
				break;
			case 8:
				Sprites.drawSprite(g2, 118, x_pos, 3, 24, drawOption, false);
				break;
			case 9:
				Sprites.drawSprite(g2, 119, x_pos, 3, 24, drawOption, false);
				break;
			}
			minDigits--;
		}
	}
	/**
	 * Same layout as drawScoreDigits with sprites 121 to 130, used for the clock when a time limit
	 * is set and for the score when a goal is set.
	 */
	private void drawTimerDigits(Graphics g2, long time, int x_pos, int minDigits) {
		long remainder;
		for (; time != 0 || minDigits > 0; x_pos -= 10) {
			remainder = time % 10;
			time /= 10;
			switch ((int)remainder) {
			case 0:
				Sprites.drawSprite(g2, 121, x_pos, 3, 24, drawOption, false);
				break;
			case 1:
				Sprites.drawSprite(g2, 122, x_pos, 3, 24, drawOption, false);
				break;
			case 2:
				Sprites.drawSprite(g2, 123, x_pos, 3, 24, drawOption, false);
				break;
			case 3:
				Sprites.drawSprite(g2, 124, x_pos, 3, 24, drawOption, false);
				break;
			case 4:
				Sprites.drawSprite(g2, 125, x_pos, 3, 24, drawOption, false);
				break;
			case 5:
				Sprites.drawSprite(g2, 126, x_pos, 3, 24, drawOption, false);
				break;
			case 6:
				Sprites.drawSprite(g2, 127, x_pos, 3, 24, drawOption, false);
				break;
			case 7:
				Sprites.drawSprite(g2, 128, x_pos, 3, 24, drawOption, false);
				break;
			case 8:
				Sprites.drawSprite(g2, 129, x_pos, 3, 24, drawOption, false);
				break;
			case 9:
				Sprites.drawSprite(g2, 130, x_pos, 3, 24, drawOption, false);
				break;
			}
			minDigits--;
		}
	}
}
