/*
 * Runs a lane-dodging game on a GLSurfaceView: the player sits on a 7 by 7 grid of integer cells
 * from -3 to 3, and coloured squares fly toward them along the negative z axis. Each frame,
 * onDrawFrame draws the scene shifted by the player position. While the player is alive it then
 * calls cleanUp to resolve collisions, score and queue replacement squares, and it always ends
 * with moveCloser to advance squares and the scrolling grid rings. The static slowTime counter
 * drives getSpeed, survival against walls, the laser fade and the blue overlay at once. reset must
 * run before play, because it sets alive and seeds the first squares; the move methods ignore
 * input while alive is false.
 */
package ca.evvavik.project;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyOpenGLRenderer implements GLSurfaceView.Renderer{
	
	/**
	 * Limits only the spawning gated by spawnMore (extra walls from squareBump and new greens);
	 * replacements for squares that passed the player are still added at this size.
	 */
	private static final int MAX_SQUARES=5000;

	/**
	 * Clamp for the player cell; with unit steps from 0 the position stays on the integers -3 to
	 * 3, which the equality checks against 3 and -3 in makeAntiSpawnLaser rely on.
	 */
	private static final float DIMENSIONAL_BOUND=3f;

	private static final float INIT_SPEED = 0.15f;

	/**
	 * speed rises by 0.01 for every 50 speedBump, so it takes about 15 steps to go from INIT_SPEED
	 * to this cap.
	 */
	private static final float MAX_SPEED = 0.3f;
	
	/**
	 * Negative means no effect; a blue hit sets 120 and a yellow hit sets 230. cleanUp lowers it
	 * by one each frame, and when it reaches 200 it jumps to -1 and the laser is cleared.
	 */
	public static int slowTime=-1;
		
	private float playerX=0;
	
	private float playerY=0;
	
	/**
	 * Cell of the previous spawn, so that two consecutive spawns never use the same cell.
	 */
	private float lastSpawnedX=0;
	
	private float lastSpawnedY=0;
	
	private boolean alive = false;
	
	/**
	 * Fixed lines of 6 floats each (two xyz points), drawn every frame.
	 */
	private ArrayList<float[]> gridFrame = new ArrayList<float[]>();
	
	/**
	 * Border rings that scroll toward the viewer and wrap back 100 units when they pass z 0.
	 */
	private ArrayList<gridSquare> gridSquares = new ArrayList<gridSquare>();
		
	/**
	 * Kept nearest-first: init adds them in order of depth and spawns append at z -45. The early
	 * break in cleanUp depends on this order.
	 */
	private ArrayList<Square> squares = new ArrayList<Square>();

	/**
	 * Quads of 18 floats (two triangles). The first entry is the far end cap and is coloured apart
	 * from the side walls in onDrawFrame.
	 */
	private ArrayList<float[]> antiSpawnLaser = new ArrayList<float[]>();

	private ArrayList<float[]> antiSpawnLaserLines = new ArrayList<float[]>();
	
	/**
	 * Four screen-space triangles of 9 floats each, blinked one after another.
	 */
	private ArrayList<float[]> tutorial = new ArrayList<float[]>();
	
	/**
	 * Direct, native-order buffers created in onSurfaceCreated and refilled each frame so that all
	 * squares go out in a single draw call.
	 */
	private FloatBuffer CBuffer;
	
	private ByteBuffer byteBufferC;
	
	private FloatBuffer VBuffer;
	
	private ByteBuffer byteBufferV;
	
	/**
	 * Base speed before the slowTime scaling. It is static, so getSpeed can read it without an
	 * instance.
	 */
	private static float speed = INIT_SPEED;
	
	/**
	 * Counts finished blinks. Its value modulo 4 picks the lit triangle, and the tutorial ends
	 * after 12.
	 */
	private int currentTutorialTriangle = 0;
	
	private float tutorialAlpha = 0;
	
	private float blinkSpeed = 0.02f;

	private int score = 0;
		
	private boolean spawnedSlow=false;
	
	private boolean spawnedAnti=false;
	
	/**
	 * Depth within which walls next to the player are removed. It is nonzero only for the rest of
	 * the cleanUp pass in which a yellow square is collected.
	 */
	private int antiSpawnRange=0;

	/**
	 * Number of green squares wanted in play; cleanUp adds one each time score/3000+1 exceeds it.
	 */
	private int greenCount=1;	

	/**
	 * Frames to wait, once score passes 1500, before the single blue square spawns.
	 */
	private int powerUpDelaySlow=25;

	/**
	 * Countdown before the first yellow spawns; -1 afterwards, which hands respawning over to
	 * AntiNerf.
	 */
	private int powerUpDelayAnti=50;

	/**
	 * Frames to wait after a yellow is collected before a new one spawns.
	 */
	private int AntiNerf=0;

	/**
	 * Points that build toward the next 0.01 speed increase, consumed 50 at a time.
	 */
	private int speedBump=0;

	/**
	 * Points that build toward extra walls, consumed 10 per extra wall.
	 */
	private int squareBump=0;

	private int scoreMultiplier = 1;

	private int laserHit=0;

	private int freezeHit = 0;

	/**
	 * Frames left before the next extra wall may spawn; it counts half as fast while slowTime is
	 * nonnegative.
	 */
	private int delay = 10;

	
	public int getScoreMultiplier() {
		return scoreMultiplier;
	}
	
	/**
	 * Scales speed by the slow phase: slowTime 120 down to 51 gives a quarter, 50 to 26 a half, 25
	 * to 1 three quarters, and 0 or below full speed. At speed 0.2 and slowTime 40 this gives 0.1.
	 * The yellow phase (229 to 201) also falls in the quarter band.
	 */
	public static float getSpeed(){
		if(slowTime<=0){
			return speed;
		}else if(slowTime<=25){
			return 3*speed/4;
		}else if(slowTime<=50){
			return speed/2;
		}else{
			return speed/4;
		}
	}
	
	public void moveRight(){
		if(alive){
			// Steps one cell but never past the bound: from 2 it goes to 3, and at 3 it stays at
			// 3.
			playerX=playerX<DIMENSIONAL_BOUND?playerX+1:DIMENSIONAL_BOUND;
		}
	}

	public void moveLeft(){
		if(alive){
			playerX=playerX>-DIMENSIONAL_BOUND?playerX-1:-DIMENSIONAL_BOUND;
		}
	}
	
	
	public void moveUp(){
		if(alive){
			playerY=playerY<DIMENSIONAL_BOUND?playerY+1:DIMENSIONAL_BOUND;
		}
	}

	public void moveDown(){
		if(alive){
			playerY=playerY>-DIMENSIONAL_BOUND?playerY-1:-DIMENSIONAL_BOUND;
		}
	}
	
	/**
	 * Squares advance only while alive, but the grid rings always scroll, so the background keeps
	 * moving when no game is running.
	 */
	public void moveCloser(){
		if(alive){
			for(Square item : squares){
			        item.moveCloser();
			}
		}
		for(gridSquare square : gridSquares){
			square.move();
		}
	} 

	public int getScore()
	{
		return score;
	}	
	
	/**
	 * Puts every counter back to its starting value, marks the game live and calls init to seed
	 * the opening squares. The tutorial list and grid are left as they are.
	 */
	public void reset(){
		scoreMultiplier = 1;
		spawnedSlow=false;
		spawnedAnti=false;
		antiSpawnRange=0;
		slowTime=-1;
		powerUpDelaySlow=25;
		powerUpDelayAnti=50;
		AntiNerf=0;		
		greenCount=1;
		alive=true;
		MainActivity.inGame = true;
		squares.clear();
		antiSpawnLaser.clear();
		antiSpawnLaserLines.clear();
		score=0;
		speed = INIT_SPEED;
		speedBump=0;
		squareBump=0;
		delay=10;

		playerX=0;
		playerY=0;
		lastSpawnedX=0;
		lastSpawnedY=0;
		laserHit = 0;
		freezeHit = 0;
		init();
	}

	/**
	 * Reports death by throwing, so a caller can detect game over with a try block.
	 */
	public void isAlive() throws Exception{
		if(alive==false){
			throw new Exception();
		}
	}

	public int trackLaser(){
		return laserHit;
	}

	public int trackFreeze(){
		return freezeHit;
	}
	
	/**
	 * Does collision detection. Also removes unnecessary squares behind the player
	 * More importantly it spawns new squares as this method is called every frame
	 */
	public void cleanUp()
	{

		int removedR=0;
		int removedG=0;
		int removedB=0;
		int removedY=0;

		// Runs before the collision loop, so a slowTime set during this pass is first lowered on
		// the next frame.
		slowTime--;
		if(slowTime==200)
		{
			slowTime=-1;
			antiSpawnLaser.clear();
			antiSpawnLaserLines.clear();
		}
		// Evaluated once per pass, before squares are removed or added.
		boolean spawnMore=false;
		if(squares.size()<MAX_SQUARES){spawnMore=true;}

		Iterator<Square> iter = squares.iterator();
		for (; iter.hasNext(); ) {
			Square item = iter.next();
			// z above -0.6 means the square has reached the player's plane. It is scored and
			// removed here, and for most types it is counted for respawn.
			if (item.getCoord().getZ() > -0.6f) {
				switch (item.getType()) {
					case Square.TYPE_WALL:
						if (playerX == item.getCoord().getX() && playerY == item.getCoord().getY()) {
							// Inside the blue slow phase (0 to 199) a wall in the player's cell is
							// passed for 4 points instead of killing. The yellow phase (above 200)
							// gives no such protection.
							if (slowTime >= 0 && slowTime < 200) {
								score += 4;
							} else {
								alive = false;
								// Returns before removal and spawning, so the frame's state stays
								// as it was at death.
								return;
							}
						}
						// Each wall that passes is replaced one for one, earns 2 points and feeds
						// both bump counters, whether or not it was in the player's cell.
						removedR++;
						score += 2;
						squareBump += 2;
						speedBump += 2;
						break;
					case Square.TYPE_SCORE: // green squares
						if (playerX == item.getCoord().getX() && playerY == item.getCoord().getY()) {
							// The payout grows with each catch: the first green gives 20, the
							// second 40, and so on. A missed green leaves the multiplier
							// unchanged.
							score += scoreMultiplier*20;
							squareBump+=10;
							speedBump+=10;
							scoreMultiplier++;
							MainActivity.mMusicService.playScore();
						}
						removedG++;
						break;
					case Square.TYPE_SLOW: // blue square
						if (playerX == item.getCoord().getX() && playerY == item.getCoord().getY()) {
							score += 100;
							squareBump+=10;
							slowTime=120;
							freezeHit++;
						}
						// The blue square is requeued whether it was caught or missed, so after
						// its first spawn it keeps circulating.
						removedB++;
						break;
					case Square.TYPE_ANTISPAWN: // Yellow square
						if (playerX == item.getCoord().getX() && playerY == item.getCoord().getY()) {
							score += 20;
							speedBump +=10;
							antiSpawnRange=45;
							// 230 gives 29 frames of quarter speed and laser fade before the
							// counter reaches 200 and clears the effect.
							slowTime=230;
							AntiNerf = 120;
							spawnedAnti = false;
							MainActivity.mMusicService.setFreeze(1);
							MainActivity.mMusicService.playLaser();
							makeAntiSpawnLaser();
							laserHit++;
							// Leaves the switch before removedY is incremented, so a collected
							// yellow is not respawned here; AntiNerf brings it back after 120
							// frames. A missed yellow is respawned at once.
							break;
						}
						removedY++;
						break;
					default:
						break;
				}
				iter.remove();
			} else if(item.getCoord().getZ()>-antiSpawnRange){
				if(item.getType()==Square.TYPE_WALL){
					if(Math.abs(playerX-item.getCoord().getX())<=1 && Math.abs(playerY-(item.getCoord().getY()))<=1) {
						score += 2;
						squareBump += 2;
						speedBump +=2;
						iter.remove();
					}
				}
			} else {
				// Relies on the list being ordered by depth: the first square that is neither at
				// the player nor within laser range ends the scan.
				break;
			}
		}
		
		// The laser clears walls only during the pass in which the yellow was collected.
		if(antiSpawnRange > 0){
			antiSpawnRange=0;
		}

		// Turns squareBump into extra walls: each 10 points buys one wall once delay reaches 0,
		// and two when score is above 5000. The next wait is then 10 to 19 frames.
		if(spawnMore && squareBump>=10) {
			if (delay == 0) {
				removedR++;
				squareBump-=10;
				if (score > 5000) {
	                removedR++;
	                squareBump-=10;
	            }
				delay = (int)(Math.random()*10)+10 ;

			} else {
				if (slowTime < 0) {
					delay--;
				} else if (slowTime % 2 == 0) {
					delay--;
				}
			}
		}

		// At most one increase per frame, even if speedBump has built up well past 50.
		if(speedBump >=50 && speed < MAX_SPEED) {
			speed += .01f;
			speedBump -= 50;
		}

		if(AntiNerf > 0)
		{
			AntiNerf--;
		}
		else if(spawnedAnti==false && powerUpDelayAnti==-1)
		{
			removedY++;
			spawnedAnti=true;
		}

		// A blue never spawns in a frame when a green passed, and it spawns only once, after a
		// 25-frame countdown.
		if(score>1500 && spawnedSlow==false && removedG==0)
		{
			if(powerUpDelaySlow==0)
			{
				removedB++;
				spawnedSlow=true;
			}
			else
			{
				powerUpDelaySlow--;
			}
		}
		if(score>2200 && spawnedAnti==false && removedG==0)
		{
			if(powerUpDelayAnti==0)
			{
				removedY++;
				spawnedAnti=true;
				powerUpDelayAnti=-1;
			}
			else if(powerUpDelayAnti>0)
			{
				powerUpDelayAnti--;
			}
		}

		// Example: at score 6500, 6500/3000+1 is 3, so a third green is added when greenCount is
		// 2. The removedG check keeps this from stacking with a passing green's replacement in the
		// same frame.
		if(spawnMore && score/3000+1>greenCount && removedG==0)
		{
			removedG++;
			greenCount++;
		}

		// Emits the queued squares in priority order walls, greens, blues, yellows, and places
		// each one at a random cell.
		while(removedR+removedG+removedB+removedY>0){
			Square s;
			if(removedR>0){
				s=new Square(.5f,Square.TYPE_WALL,0);
				removedR--;
			}
			else if(removedG>0)
			{
				s=new Square(.5f,Square.TYPE_SCORE,0);
				removedG--;
			}
			else if(removedB>0)
			{
				s=new Square(.5f,Square.TYPE_SLOW,0);
				removedB--;
			}
			else
			{
				s=new Square(.5f,Square.TYPE_ANTISPAWN,0);
				removedY--;
			}
			float x;
			float y;
			while(true)
			{
				// (int)(Math.random()*7) gives 0 to 6, so x and y fall on the integer cells -3 to
				// 3.
				x = (int)(Math.random()*7)-3;
				y = (int)(Math.random()*7)-3;
				// Draws again until the cell differs from the previous spawn.
				if(x!=lastSpawnedX || y!=lastSpawnedY)
				{
					break;
				}
			}

			// New squares enter at depth 45, past all live ones, which keeps the list in depth
			// order.
			float z = -45;
			lastSpawnedY=y;
			lastSpawnedX=x;

			s.getCoord().setCoord(x,y,z);
			squares.add(s);
			}
		}

	/*
	 * Sets up the tutorial triangles and the initial squares
	 */	
	private void init()
	{
		float tutorialDistance =0;
		if(MainActivity.showTutorial)
		{
			// Pushes the opening squares 90 units further back so the tutorial can finish before
			// they arrive.
			tutorialDistance += 90;
			// Derives the triangle extent from the screen size: for example, a width of 1080 gives
			// 1.08. The four triangles point from the centre to the right, bottom, left and top
			// edges.
			float coordX = MainActivity.screenWidth/1000f;
			float coordY = MainActivity.screenHeight/1000f;
			tutorial.add(new float[]{0f, 0f, -.5f,
									coordX, coordY, -.5f,
									coordX, -coordY, -.5f});
			tutorial.add(new float[]{0f, 0f, -.5f,
									-coordX, -coordY, -.5f,
									coordX, -coordY, -.5f});
			tutorial.add(new float[]{0f, 0f, -.5f,
									-coordX, -coordY, -.5f,
									-coordX, coordY, -.5f});
			tutorial.add(new float[]{0f, 0f, -.5f,
									coordX, coordY, -.5f,
									-coordX, coordY, -.5f});
		}
		
		// Nine walls and one green (index 4, placed at the centre cell) in order of increasing
		// distance, which cleanUp's early break needs.
		squares.add(new Square(.5f,Square.TYPE_WALL,0));
		squares.add(new Square(.5f,Square.TYPE_WALL,0));
		squares.add(new Square(.5f,Square.TYPE_WALL,0));
		squares.add(new Square(.5f,Square.TYPE_WALL,0));
		squares.add(new Square(.5f,Square.TYPE_SCORE,0));
		squares.add(new Square(.5f,Square.TYPE_WALL,0));
		squares.add(new Square(.5f,Square.TYPE_WALL,0));
		squares.add(new Square(.5f,Square.TYPE_WALL,0));
		squares.add(new Square(.5f,Square.TYPE_WALL,0));
		squares.add(new Square(.5f,Square.TYPE_WALL,0));

		//Moves all the squares away from the player
		squares.get(0).getCoord().setCoord(2, -2, -40-tutorialDistance);
		squares.get(1).getCoord().setCoord(1, 3, -43-tutorialDistance);
		squares.get(2).getCoord().setCoord(-2, -1, -50-tutorialDistance);
		squares.get(3).getCoord().setCoord(0, -3, -53-tutorialDistance);
		squares.get(4).getCoord().setCoord(0, 0, -60-tutorialDistance);
		squares.get(5).getCoord().setCoord(2, 0, -65-tutorialDistance);
		squares.get(6).getCoord().setCoord(-1, 2, -66-tutorialDistance);
		squares.get(7).getCoord().setCoord(3, -1, -75-tutorialDistance);
		squares.get(8).getCoord().setCoord(-1, -2, -76-tutorialDistance);
		squares.get(9).getCoord().setCoord(1, -1, -80-tutorialDistance);
	}
	
	private void initGrid()
	{
		// A recreated surface builds the grid again, so the old lines and rings go first.
		gridFrame.clear();
		gridSquares.clear();
		// The first 32 entries run from z 1 to -100 along the four outer walls at x or y of plus
		// or minus 3.5, at half-cell offsets, so they fall on the borders between the integer
		// lanes.
		gridFrame.add(new float[]{-3.5f,-3.5f,1,-3.5f,-3.5f,-100});
		gridFrame.add(new float[]{-3.5f,-2.5f,1,-3.5f,-2.5f,-100});
		gridFrame.add(new float[]{-3.5f,-1.5f,1,-3.5f,-1.5f,-100});
		gridFrame.add(new float[]{-3.5f,-.5f,1,-3.5f,-.5f,-100});
		gridFrame.add(new float[]{-3.5f,3.5f,1,-3.5f,3.5f,-100});
		gridFrame.add(new float[]{-3.5f,2.5f,1,-3.5f,2.5f,-100});
		gridFrame.add(new float[]{-3.5f,1.5f,1,-3.5f,1.5f,-100});
		gridFrame.add(new float[]{-3.5f,.5f,1,-3.5f,.5f,-100});
		gridFrame.add(new float[]{3.5f,-3.5f,1,3.5f,-3.5f,-100});
		gridFrame.add(new float[]{3.5f,-2.5f,1,3.5f,-2.5f,-100});
		gridFrame.add(new float[]{3.5f,-1.5f,1,3.5f,-1.5f,-100});
		gridFrame.add(new float[]{3.5f,-.5f,1,3.5f,-.5f,-100});
		gridFrame.add(new float[]{3.5f,3.5f,1,3.5f,3.5f,-100});
		gridFrame.add(new float[]{3.5f,2.5f,1,3.5f,2.5f,-100});
		gridFrame.add(new float[]{3.5f,1.5f,1,3.5f,1.5f,-100});
		gridFrame.add(new float[]{3.5f,.5f,1,3.5f,.5f,-100});
		gridFrame.add(new float[]{-3.5f,-3.5f,1,-3.5f,-3.5f,-100});
		gridFrame.add(new float[]{-2.5f,-3.5f,1,-2.5f,-3.5f,-100});
		gridFrame.add(new float[]{-1.5f,-3.5f,1,-1.5f,-3.5f,-100});
		gridFrame.add(new float[]{-.5f,-3.5f,1,-.5f,-3.5f,-100});
		gridFrame.add(new float[]{3.5f,-3.5f,1,3.5f,-3.5f,-100});
		gridFrame.add(new float[]{2.5f,-3.5f,1,2.5f,-3.5f,-100});
		gridFrame.add(new float[]{1.5f,-3.5f,1,1.5f,-3.5f,-100});
		gridFrame.add(new float[]{.5f,-3.5f,1,.5f,-3.5f,-100});
		gridFrame.add(new float[]{-3.5f,3.5f,1,-3.5f,3.5f,-100});
		gridFrame.add(new float[]{-2.5f,3.5f,1,-2.5f,3.5f,-100});
		gridFrame.add(new float[]{-1.5f,3.5f,1,-1.5f,3.5f,-100});
		gridFrame.add(new float[]{-.5f,3.5f,1,-.5f,3.5f,-100});
		gridFrame.add(new float[]{3.5f,3.5f,1,3.5f,3.5f,-100});
		gridFrame.add(new float[]{2.5f,3.5f,1,2.5f,3.5f,-100});
		gridFrame.add(new float[]{1.5f,3.5f,1,1.5f,3.5f,-100});
		gridFrame.add(new float[]{.5f,3.5f,1,.5f,3.5f,-100});
		// These four close the far rectangle at z -100.
		gridFrame.add(new float[]{-3.5f,-3.5f,-100,3.5f,-3.5f,-100});
		gridFrame.add(new float[]{-3.5f,-3.5f,-100,-3.5f,3.5f,-100});
		gridFrame.add(new float[]{3.5f,3.5f,-100,3.5f,-3.5f,-100});
		gridFrame.add(new float[]{3.5f,3.5f,-100,-3.5f,3.5f,-100});
		
		// Ten rings, at z -10, -20 and so on down to -100, evenly spaced over the 100-unit wrap
		// length.
		for(float i=-10;i>=-100;i=i-10)
		{
			gridSquares.add(new gridSquare(i));
		}
	}


	/**
	 * Builds a translucent 3 by 3 cell tube around the player, extending to z -80. A side wall is
	 * dropped when the player is on that edge of the grid, and neighbouring walls are cut to the
	 * grid edge at 3.5.
	 */
	private void makeAntiSpawnLaser(){
		// 1.35 is just inside the 1.5 cell boundary. On the edge cell the cap stops at the grid
		// edge 3.5 instead.
		float startX = (playerX==-3)?-3.5f:(playerX-1.35f);
		float startY = (playerY==-3)?-3.5f:(playerY-1.35f);
		float endX = (playerX==3)?3.5f:(playerX+1.35f);
		float endY = (playerY==3)?3.5f:(playerY+1.35f);
		float z = -80;
		// End cap at depth 80, as two triangles.
		antiSpawnLaser.add(new float[]{startX,startY,z,startX,endY,z,endX,endY,z,startX,startY,z,endX,startY,z,endX,endY,z});
		if(playerY != -3){
			// Guide lines run from z 1 to -80 at the wall's middle and at half offsets of 0.675.
			antiSpawnLaserLines.add(new float[]{playerX,playerY-1.35f,1,playerX,playerY-1.35f,-80});
			if(playerX!=-3 && playerX!=3) {
				antiSpawnLaser.add(new float[]{playerX - 1.35f, playerY - 1.35f, 0, playerX - 1.35f, playerY - 1.35f, -80, playerX + 1.35f, playerY - 1.35f, -80, playerX - 1.35f, playerY - 1.35f, 0, playerX + 1.35f, playerY - 1.35f, 0, playerX + 1.35f, playerY - 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX - .675f,playerY - 1.35f,1,playerX - .675f,playerY - 1.35f,-80});
				antiSpawnLaserLines.add(new float[]{playerX + .675f,playerY - 1.35f,1,playerX + .675f,playerY - 1.35f,-80});
			}else if(playerX == -3){
				antiSpawnLaser.add(new float[]{-3.5f , playerY - 1.35f, 0, -3.5f, playerY - 1.35f, -80, playerX + 1.35f, playerY - 1.35f, -80, -3.5f, playerY - 1.35f, 0, playerX + 1.35f, playerY - 1.35f, 0, playerX + 1.35f, playerY - 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX + .675f,playerY - 1.35f,1,playerX + .675f,playerY - 1.35f,-80});
			}else{
				antiSpawnLaser.add(new float[]{playerX - 1.35f , playerY - 1.35f, 0, playerX - 1.35f, playerY - 1.35f, -80, 3.5f, playerY - 1.35f, -80, playerX - 1.35f, playerY - 1.35f, 0, 3.5f, playerY - 1.35f, 0, 3.5f, playerY - 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX - .675f,playerY - 1.35f,1,playerX - .675f,playerY - 1.35f,-80});
			}
		}
		if(playerY != 3){
			antiSpawnLaserLines.add(new float[]{playerX,playerY+1.35f,1,playerX,playerY + 1.35f,-80});
			if(playerX!=-3 && playerX!=3) {
				antiSpawnLaser.add(new float[]{playerX - 1.35f, playerY + 1.35f, 0, playerX - 1.35f, playerY + 1.35f, -80, playerX + 1.35f, playerY + 1.35f, -80, playerX - 1.35f, playerY + 1.35f, 0, playerX + 1.35f, playerY + 1.35f, 0, playerX + 1.35f, playerY + 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX - .675f, playerY + 1.35f, 1, playerX - .675f, playerY + 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX + .675f, playerY + 1.35f, 1, playerX + .675f, playerY + 1.35f, -80});
			}else if(playerX == -3){
				antiSpawnLaser.add(new float[]{-3.5f , playerY + 1.35f, 0, -3.5f, playerY + 1.35f, -80, playerX + 1.35f, playerY + 1.35f, -80, -3.5f, playerY + 1.35f, 0, playerX + 1.35f, playerY + 1.35f, 0, playerX + 1.35f, playerY + 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX + .675f,playerY + 1.35f,1,playerX + .675f,playerY + 1.35f,-80});
			}else{
				antiSpawnLaser.add(new float[]{playerX - 1.35f , playerY + 1.35f, 0, playerX - 1.35f, playerY + 1.35f, -80, 3.5f, playerY + 1.35f, -80, playerX - 1.35f, playerY + 1.35f, 0, 3.5f, playerY + 1.35f, 0, 3.5f, playerY + 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX - .675f,playerY + 1.35f,1,playerX - .675f,playerY + 1.35f,-80});
			}
		}
		if(playerX != -3){
			antiSpawnLaserLines.add(new float[]{playerX - 1.35f,playerY,1,playerX-1.35f,playerY,-80});
			if(playerY!=-3 && playerY!=3) {
				antiSpawnLaser.add(new float[]{playerX - 1.35f, playerY - 1.35f, 0, playerX - 1.35f, playerY - 1.35f, -80, playerX - 1.35f, playerY + 1.35f, -80, playerX - 1.35f, playerY - 1.35f, 0, playerX - 1.35f, playerY + 1.35f, 0, playerX - 1.35f, playerY + 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX - 1.35f,playerY - .675f,1,playerX - 1.35f,playerY - .675f,-80});
				antiSpawnLaserLines.add(new float[]{playerX - 1.35f,playerY + .675f,1,playerX - 1.35f,playerY + .675f,-80});
			}else if(playerY == -3){
				antiSpawnLaser.add(new float[]{playerX - 1.35f , -3.5f, 0, playerX - 1.35f, -3.5f, -80, playerX - 1.35f, playerY + 1.35f, -80, playerX - 1.35f, -3.5f, 0, playerX - 1.35f, playerY + 1.35f, 0, playerX - 1.35f, playerY + 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX - 1.35f,playerY + .675f,1,playerX - 1.35f,playerY + .675f,-80});
			}else{
				antiSpawnLaser.add(new float[]{playerX - 1.35f , playerY - 1.35f, 0, playerX - 1.35f, playerY - 1.35f, -80, playerX - 1.35f, 3.5f, -80, playerX - 1.35f, playerY - 1.35f, 0, playerX - 1.35f, 3.5f, 0, playerX - 1.35f, 3.5f, -80});
				antiSpawnLaserLines.add(new float[]{playerX - 1.35f,playerY - .675f,1,playerX - 1.35f,playerY - .675f,-80});
			}
		}
		if(playerX != 3){
			antiSpawnLaserLines.add(new float[]{playerX+1.35f,playerY,1,playerX+1.35f,playerY,-80});
			if(playerY!=-3 && playerY!=3) {
				antiSpawnLaser.add(new float[]{playerX + 1.35f, playerY - 1.35f, 0, playerX + 1.35f, playerY - 1.35f, -80, playerX + 1.35f, playerY + 1.35f, -80, playerX + 1.35f, playerY - 1.35f, 0, playerX + 1.35f, playerY + 1.35f, 0, playerX + 1.35f, playerY + 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX + 1.35f,playerY - .675f,1,playerX + 1.35f,playerY - .675f,-80});
				antiSpawnLaserLines.add(new float[]{playerX + 1.35f,playerY + .675f,1,playerX + 1.35f,playerY + .675f,-80});
			}else if(playerY == -3){
				antiSpawnLaser.add(new float[]{playerX + 1.35f , -3.5f, 0, playerX + 1.35f, -3.5f, -80, playerX + 1.35f, playerY + 1.35f, -80, playerX + 1.35f, -3.5f, 0, playerX + 1.35f, playerY + 1.35f, 0, playerX + 1.35f, playerY + 1.35f, -80});
				antiSpawnLaserLines.add(new float[]{playerX + 1.35f,playerY + .675f,1,playerX + 1.35f,playerY + .675f,-80});
			}else{
				antiSpawnLaser.add(new float[]{playerX + 1.35f , playerY - 1.35f, 0, playerX + 1.35f, playerY - 1.35f, -80, playerX + 1.35f, 3.5f, -80, playerX + 1.35f, playerY - 1.35f, 0, playerX + 1.35f, 3.5f, 0, playerX + 1.35f, 3.5f, -80});
				antiSpawnLaserLines.add(new float[]{playerX + 1.35f,playerY - .675f,1,playerX + 1.35f,playerY - .675f,-80});
			}
		}
		// Corner lines are added only when both neighbouring walls exist.
		if(playerX != -3 && playerY!=-3){
			antiSpawnLaserLines.add(new float[]{playerX-1.35f,playerY-1.35f,1,playerX-1.35f,playerY-1.35f,-80});
		}
		if(playerX != -3 && playerY!=3){
			antiSpawnLaserLines.add(new float[]{playerX-1.35f,playerY+1.35f,1,playerX-1.35f,playerY+1.35f,-80});
		}
		if(playerX != 3 && playerY!=-3){
			antiSpawnLaserLines.add(new float[]{playerX+1.35f,playerY-1.35f,1,playerX+1.35f,playerY-1.35f,-80});
		}
		if(playerX != 3 && playerY!=3){
			antiSpawnLaserLines.add(new float[]{playerX+1.35f,playerY+1.35f,1,playerX+1.35f,playerY+1.35f,-80});
		}
	}
	
	/**
	 * Square outline of the lane area, as four line segments (eight vertices), whose depth is
	 * rewritten as it scrolls.
	 */
	private class gridSquare
	{
		private float[] vertices = {-3.5f, -3.5f, 0.0f,
				3.5f, -3.5f, 0.0f,
				3.5f, -3.5f, 0.0f,
				3.5f, 3.5f, 0.0f,
				3.5f, 3.5f, 0.0f,
				-3.5f, 3.5f, 0.0f,
				-3.5f, 3.5f, 0.0f,
				-3.5f, -3.5f, 0.0f};
		
		private float z=-100;
		

		gridSquare(float z)
		{
			this.z=z;
			for(int i=2;i<vertices.length;i+=3)
			{
				vertices[i]=z;
			}
		}
		
		public void move()
		{
			// Adds the same slowed speed as the squares and wraps by 100: a ring at z -0.05 that
			// moves by 0.15 ends at 0.1, which is over 0, so it becomes -99.9.
			z=z+getSpeed();
			if(z>0)
			{
				z=z-100;
			}
			for(int i=2;i<vertices.length;i+=3)
			{
				vertices[i]=z;
			}
		}
		
		public float[] getVertices()
		{
		
			return vertices;
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		Log.d("MyOpenGLRenderer", "Surface changed. Width=" + width + " Height="+ height);
        gl.glViewport(0, 0, width, height);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The 100 far plane matches the depth of the grid's far end.
        GLU.gluPerspective(gl, 45.0f, (float)width / (float)height, 0.1f, 100.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs on each new GL surface, which also replaces the square buffers.
		initGrid();
		//Initialize the color and vertex buffers for the squares.
		byteBufferC = ByteBuffer.allocateDirect(240000);
		byteBufferC.order(ByteOrder.nativeOrder());
		CBuffer = byteBufferC.asFloatBuffer();

		// 180000 bytes hold 45000 floats, at 18 per square for six xyz vertices.
		byteBufferV = ByteBuffer.allocateDirect(180000);
		byteBufferV.order(ByteOrder.nativeOrder());
		VBuffer = byteBufferV.asFloatBuffer();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Clear the surface
	    gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

	    //Draw everything relative to the player.
	    //This allows the player to be the center of the world
		gl.glLoadIdentity();
		gl.glPushMatrix();
		gl.glTranslatef(-playerX, -playerY, 0);

        //Initiate static grid floor
        ByteBuffer byteBufferFloor = ByteBuffer.allocateDirect(24);
        byteBufferFloor.order(ByteOrder.nativeOrder());

		FloatBuffer vertexBufferFloor = byteBufferFloor.asFloatBuffer();

		for(float[] square : gridFrame)
		{
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glColor4f(0.0f, 0.0f, 1.0f, 1.0f);

			vertexBufferFloor.put(square);
			((Buffer) vertexBufferFloor).flip();

            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBufferFloor);
            gl.glDrawArrays(GL10.GL_LINES, 0, square.length/3);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}

		// 96 bytes hold a ring's 24 floats.
		ByteBuffer byteBufferGrid = ByteBuffer.allocateDirect(96);
        byteBufferGrid.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBufferGrid = byteBufferGrid.asFloatBuffer();

		//Draw Moving grid
		for(gridSquare square : gridSquares){
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glColor4f(0.0f, 0.0f, 1.0f, 1.0f);
			vertexBufferGrid.put(square.getVertices());
			((Buffer) vertexBufferGrid).flip();

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBufferGrid);
			gl.glDrawArrays(GL10.GL_LINES, 0, square.getVertices().length/3);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		}

		//Draw all enemies in the scene
		if (squares.size()>0){
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

			// Walked from the end of the list, where the farthest squares are, so nearer
			// translucent squares are blended over farther ones.
			ListIterator<Square> lo = squares.listIterator(squares.size());
			while ( lo.hasPrevious() )
			{
				Square item = lo.previous();
				CBuffer.put(item.getColors());
				VBuffer.put(item.getVertices());
			}
			((Buffer) CBuffer).flip();
			((Buffer) VBuffer).flip();

			gl.glColorPointer(4, GL10.GL_FLOAT, 0, CBuffer);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VBuffer);
			// Six vertices per square, two triangles each.
			gl.glDrawArrays(GL10.GL_TRIANGLES , 0, squares.size()*6);

			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			((Buffer) CBuffer).clear();
			((Buffer) VBuffer).clear();
		}
		int j=0;
		for(float[] temp : antiSpawnLaser){

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

			// The end cap is white and the side walls yellow. Both fade as slowTime falls toward
			// 200: at 229 the cap alpha is 49/90, about 0.54, and at 201 it is 21/90, about 0.23.
			if(j==0) {
				gl.glColor4f(1, 1, 1, (slowTime-180) / 90.0f);
			}else{
				gl.glColor4f(1, 1, 0, (slowTime-180) / 120.0f);
			}

			j++;

			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(72);
			byteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer vertexBuffer = byteBuffer.asFloatBuffer();

			vertexBuffer.put(temp);
			((Buffer) vertexBuffer).flip();

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, temp.length/3);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		}
		for(float[] temp: antiSpawnLaserLines){
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

			gl.glColor4f(1, 1, 1, (slowTime-180) / 100.0f);

			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(24);
			byteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer vertexBuffer = byteBuffer.asFloatBuffer();

			vertexBuffer.put(temp);
			((Buffer) vertexBuffer).flip();

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glDrawArrays(GL10.GL_LINES, 0, temp.length/3);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}

		// Everything after this is drawn without the player offset, fixed to the view.
		gl.glPopMatrix();



		// The blue overlay's alpha and the music freeze level follow the speed reduction. At
		// quarter speed the alpha is 0.5*0.75, or 0.375, and the freeze level is 1-0.8*0.75, or
		// 0.4. Both return to full as the slow phase ends.
		if(slowTime>=0 && slowTime<200){
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glColor4f(0, 0.7f, 1, 0.5f*(speed-getSpeed())/speed);

			MainActivity.mMusicService.setFreeze(1-0.8f*(speed-getSpeed())/speed);

			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(24*3);
			byteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer vertexBuffer = byteBuffer.asFloatBuffer();

			float[] overlayTriangles = {
					-2f , -2f, -1,
					-2f, 2f, -1f,
					2f, 2f, -1,
					-2f , -2f, -1f,
					2f, -2f, -1f,
					2f, 2f, -1};

			vertexBuffer.put(overlayTriangles);
			((Buffer) vertexBuffer).flip();

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, overlayTriangles.length/3);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}


		for(int i=0;i<tutorial.size();i++)
		{
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			// Only one triangle is lit, and the rest are drawn fully transparent. Alpha rises by
			// 0.02 per frame past 0.3 and then falls below 0, after which the next triangle
			// starts.
			if(i==currentTutorialTriangle%4)
			{
				gl.glColor4f(1, 0, 1, tutorialAlpha);
				tutorialAlpha+=blinkSpeed;
				if(tutorialAlpha>0.3f)
				{
					blinkSpeed=-blinkSpeed;
				}
				if(tutorialAlpha<0)
				{
					blinkSpeed=-blinkSpeed;
					currentTutorialTriangle++;
				}
			}
			else
			{
				gl.glColor4f(1, 1, 1, 0);
			}

			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(36);
			byteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer vertexBuffer = byteBuffer.asFloatBuffer();

			vertexBuffer.put(tutorial.get(i));
			((Buffer) vertexBuffer).flip();

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, tutorial.get(i).length/3);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
		// Twelve blinks are three rounds of the four directions, after which the tutorial is
		// removed for good.
		if(currentTutorialTriangle==12)
		{
			tutorial.clear();
			MainActivity.showTutorial=false;
		}
		
		// Game logic runs after drawing, so the frame shows the state from before this update.
		// cleanUp must run before moveCloser so that collisions are tested on the positions just
		// drawn.
		if(alive)
		{
			cleanUp();
		}
		moveCloser();
	}
}
