/*
 * Drives one player character as a state machine keyed by tag. Key handlers record held keys in
 * keysHeld and switch tag through changeState. update() runs once per tick: it advances count,
 * picks frameId from a per-tag frame sequence and moves through moveBy, which resolves tile
 * collisions against world.playfield and calls endTurn on landing. run() draws the current frame,
 * setAttackParams derives a hit box from tag and count, and projectiles live in a static Vector of
 * int[10] records that addEffect fills and updateEffects and drawEffects advance and draw. Every
 * method except the constructor first compares one static field with a Checksum.expected entry and
 * returns doing nothing on mismatch.
 */
import java.util.Vector;

/**
 * 플레이어 클래스 (OpCode 확장).
 * 캐릭터의 위치, 이동, 공격, 렌더링, 상태 관리 등을 담당.
 */
public final class Player extends OpCode {
public static byte runSpeed = 2;
/**
 * walkSpeed is both the horizontal step while walking and the downward probe grounded states pass
 * to moveBy, so the floor is rechecked every tick.
 */
public static byte walkSpeed = 6;
public static final byte STATE_ATTACK_HIGH = 6;
public static final byte STATE_IDLE = 0;
/**
 * Static, so each new Player replaces the world seen by all instances.
 */
public static GameWorld world;

public static boolean musicEnabled = true;
public static boolean sfxEnabled = true;
/**
 * tag is the current state id that selects the branch in update and run; previousTag and
 * savedCount hold the state and counter left by the last changeState so revertState can resume it.
 */
byte formState;
int energy,maxHealth,stride,savedCount;
byte tag,previousTag;
byte[] frameSequence;
byte[][] motionPath;
/**
 * Besides its start value, this is reassigned on entering tag 24 and used there as that state's
 * length in ticks.
 */
int idleTimer;
/**
 * Each element is an int[10] laid out by addEffect: x, y, type, flip, speedX, speedY, width,
 * height, age, extra.
 */
static Vector effects = new Vector();
static short[][] attackSprites;
static byte[][] attackFrames;
static short[][] effectSprites;
static byte[][] effectFrames;
/**
 * Used by every snap in moveBy; positions are rounded to multiples of 16.
 */
int tileSize = 16;
int drawX,drawY;
/**
 * Relative to posX/posY; setAttackParams sets all four to -1 when the current tag and count have
 * no active box.
 */
int attackBoxX,attackBoxY,attackBoxWidth,attackBoxHeight;
boolean animationLocked;
/**
 * Each is refilled to 1 by endTurn and spent by onKeyPressed, allowing one air throw and one
 * double jump per landing.
 */
byte throwsLeft = 1;
byte chargesLeft = 1;
byte recoverTimer;
byte energyRegenTimer;
/**
 * Zeroed at the start of update, then set to posX/posY by the active state before it moves, so
 * these hold the position at the start of the tick.
 */
int trailX;
int trailY;
byte invulnTimer;
boolean grounded;
static boolean debugTrace;
byte frameId;
byte[][] spawnOffsets = {};
/**
 * Rows 0 and 1 are x offsets for facing right and left, row 2 the y offset, indexed by frameId;
 * only column 0 exists, which matches tag 5 whose frame sequence is all zeros.
 */
byte[][] effectOffsets = {{-34},{-34},{0}};
/**
 * Indices into keysHeld, not key codes.
 */
public static final byte	KEY_ACTION 	= 0;
public static final byte	KEY_LEFT	 	= 1;
public static final byte	KEY_RIGHT 		= 2;
public static final byte	KEY_SPARE 		= 3;
public static final byte	KEY_JUMP 		= 4;
boolean[] keysHeld = new boolean[5];
byte cooldown = 1;
boolean invincible = false;
/**
 * Same row layout as effectOffsets, with 38 columns so every frameId used in update (up to 37) is
 * in range.
 */
byte[][] attackOffsets = new byte[3][38];
/**
 * Each row is {x when facing right, x when facing left, y}, passed to drawAttackFrame.
 */
byte[][] attackEffectOffsets = {{24,-40,-10},{24,-40,-10},{24,-40,-10},{24,-40,-10}};
byte previousDirection = 1;
byte direction = 1;

static int sessionKills = 0;
static int sessionDeaths = 0;

/** 무결성 검증 플래그 1 */
public static int integrityCheck14 = 60571;
/** 무결성 검증 플래그 2 */
public static int integrityCheck15 = 46994;
/** 무결성 검증 플래그 3 */
public static int integrityCheck16 = 58094;
/** 무결성 검증 플래그 4 */
public static int integrityCheck17 = 21210;

/**
 * Player 생성자.
 *
 * @param gameWorld 소속 게임 월드
 */
public Player(GameWorld gameWorld) {
	// Only the static world is set; position, size and sprites come from loadState.
	world = gameWorld;
}

/**
 * 플레이어 상태를 복원한다.
 * 상태 배열에서 위치, 타입 등을 읽어 플레이어를 초기화한다.
 *
 * @param state 상태 배열[posX, posY, phase, tag, facingLeft, formState, health, energy]
 */
public void loadState(short[] state){
	// state needs at least eight entries; health and energy are copied as given while maxHealth
	// and stride are fixed at 60.
	if (integrityCheck17 != Checksum.expected[17]) return;
	posX = state[0];
	posY = state[1];
	phase = (byte)state[2];
	tag = (byte)state[3];
	facingLeft = state[4]!=0;
	formState = (byte)state[5];
	health = state[6];
	energy = state[7];
	maxHealth = 60;
	stride = 60;
	idleTimer = 20;
	invulnTimer = 0;
	// Only phase 0 sets the body size and sprite tables; any other phase leaves width and height
	// unchanged.
	switch (phase) {
	case 0:
		width = 24; height = 50;
		SpriteRenderer.loadSprites(76);
		
		// The tables are static and built once, so later loads reuse them; attackFrames holds 38
		// rows of one zeroed part each, so every frame draws attackSprites[0] at offset 0
		// unflipped.
		if (effectSprites == null){
			effectSprites = new short[][]{{0,0,92,50}};
		}
		if (effectFrames == null){
			effectFrames = new byte[][]{{0,0,0,0,0}};
		}
		if (attackSprites == null){
			attackSprites = new short[][]{{0,0,24,50}};
			attackFrames = new byte[38][5];
		}

		break;
	}
}

/**
 * 플레이어를 지정된 방향으로 이동한다.
 * 충돌 감지, 장애물 처리, 경계 확인을 포함한다.
 *
 * @param dx X축 이동량 (픽셀)
 * @param dy Y축 이동량 (픽셀)
 */
public void moveBy(int dx, int dy) {
	// Horizontal movement is resolved before vertical, so the floor and slope probes below use the
	// already corrected posX.
	if (integrityCheck14 != Checksum.expected[14]) return;
	StageMap playfield = world.playfield;
	// While lockInput is set, no movement or collision happens at all, including gravity.
	if (world.lockInput)return;
	// Moving right probes the right edge at the feet, head and mid-height; if any is blocked the
	// right edge snaps to the tile boundary, e.g. posX 100, dx 6: (130/16)*16 - 24 = 104.
	if (dx>0){
		if(playfield.isPassableSidewaysAt(posX + width + dx, posY - 1) && playfield.isPassableSidewaysAt(posX + width + dx, posY - height + 1) && playfield.isPassableSidewaysAt(posX + width + dx, posY - height/2 + 1)) {
			posX += dx;
		}else posX = (((posX+width + dx)/tileSize)*tileSize) - width;
	}
	// Moving left probes only feet and head; when blocked the left edge snaps to the start of the
	// next tile, e.g. posX 20, dx -6: (14/16)*16 + 16 = 16.
	if (dx<0){
		if(playfield.isPassableSidewaysAt(posX + dx, posY - 1) && playfield.isPassableSidewaysAt(posX + dx, posY - height + 1)) {
			posX += dx;
		}else posX = (((posX + dx)/tileSize)*tileSize) + tileSize;
	}
	if(dy > 0){
		// Floor probes sit 2 pixels inside each foot; on contact posY snaps to the tile top, e.g.
		// posY 90, dy 6 gives 96, and endTurn runs.
		if(playfield.isFloorAt(posX + 2, posY + dy)  || playfield.isFloorAt(posX + width - 2, posY + dy)){
			posY = (((posY + dy)/tileSize)*tileSize);
			endTurn();
		}
		else {
			posY += dy;
			// 경사면이 아닌 곳에서 발판을 벗어나면 낙하 상태로 전환
			if ((this.tag == 0 || this.tag == 1 || this.tag == 11 || this.tag == 29)) {
				if (!playfield.isFlag0AndTypeOneAt(posX + width/2, posY  - 1 + dy) && (!playfield.isTileFlag0AtAlt(posX + width/2, posY  - 1 + dy) && !playfield.isSolidOneAt(posX + width/2, posY  - 1 + dy)) && !playfield.isSolidZeroAt(posX + width/2, posY  - 1 + dy)) {
					changeState((byte) 7);
				}
			}
		}
		// Slope cells place the feet by the centre's x within the tile; with a centre at x%16 = 4
		// and posY-1+dy = 100, the first form gives 80+4-1 = 83 and the second 80+16-4-1 = 91.
		if(playfield.isSolidOneAt(posX + width/2, posY  - 1 + dy)){
			posY = (short)(((posY - 1 + dy - tileSize)/tileSize)*tileSize + ((posX + width/2) % tileSize) - 1);
			endTurn();
		}else if(playfield.isSolidZeroAt(posX + width/2, posY  - 1 + dy)){
			posY = (short)(((posY - 1 + dy - tileSize)/tileSize)*tileSize + tileSize - ((posX+width/2) % tileSize  ) - 1);
			endTurn();
		}
		// This pair uses the current tile row instead of the row above, and runs after the first
		// pair so it can override its result.
		if(playfield.isFlag0AndTypeOneAt(posX + width/2, posY  - 1 + dy)){
			posY = (short)(((posY  - 1 + dy)/tileSize)*tileSize + ((posX + width/2) % tileSize) - 1);
			endTurn();
		}else if(playfield.isTileFlag0AtAlt(posX + width/2, posY  - 1 + dy)){
			posY = (short)(((posY  - 1 + dy)/tileSize)*tileSize + tileSize - ((posX+width/2) % tileSize  ) - 1);
			endTurn();
		}
	}
	if(dy < 0){
		// Rising probes the top corners 1 pixel inside; when blocked, the head snaps under the
		// ceiling tile, e.g. posY 100, height 50, dy -14: (36/16)*16 + 16 + 50 = 98, and the rise
		// ends in falling state 7.
		if(playfield.isPassableUpwardAt(posX + 1, posY - height + dy) && playfield.isPassableUpwardAt(posX + width - 1, posY - height + dy)) posY += dy;
		else {
			posY = ((posY - height + dy)/tileSize)*tileSize + tileSize + height;
			changeState((byte) 7);
		}
	}
	// In game state posX is kept between 0 and the last tile column start, mapSize[0]*16 - 16.
	if(GameCanvas.currentState == GameCanvas.stateGame){
		posX = (short)Math.max(0, posX);
		posX = (short)Math.min(posX, StageMap.mapSize[0] * tileSize - tileSize);
	}
	// While a trap is active the body is also kept inside the camera view.
	if(world.trapActive){
		posX = (short)Math.max(StageMap.cameraX, posX);
		posX = (short)Math.min(StageMap.cameraX + StageMap.viewWidth - width, posX);
	}
}
/**
 * 플레이어를 렌더링한다.
 */
public void run() {
	if (integrityCheck15 != Checksum.expected[15]) return;
	// Body frames use layer 40 while drawAttackFrame overlays use 41.
	int layer = 40;
	switch (phase) {
	case 0:
		
		// Each overlay draws only on its own tag and count, so at most the one matching call draws
		// per tick.
		drawAttackFrame((byte)4,4,attackEffectOffsets[0],(byte)24);
		drawAttackFrame((byte)20,4,attackEffectOffsets[1],(byte)22);
		drawAttackFrame((byte)21,4,attackEffectOffsets[2],(byte)27);
		drawAttackFrame((byte)19,3,attackEffectOffsets[3],(byte)27);
		// Tag 27 draws from sheet 77 with two 24x50 frames chosen by frameId 0 or 1, shifted 4
		// pixels left for either facing.
		if (tag==27){
			byte[][] frameOffsets = {
				{-4,-4},
				{-4,-4},
				{0,0}//height

			};
			byte[][] frameSpriteIndex = {{0,0,24,50},{24,0,24,50}};
			drawX = posX + frameOffsets[(facingLeft ? 1 : 0)][frameId];
			drawY = posY + frameOffsets[2][frameId];
			SpriteRenderer.drawSprite(77, drawX, drawY+6, frameSpriteIndex[frameId], 36, (facingLeft?(byte)1:(byte)0), layer);
			break;
		}
		// Tag 29 draws four 24x30 frames from sheet 43, matching the 30-pixel crouched height
		// update sets for this state.
		if (tag==29){
			byte[][] frameOffsets = {{0,0,0,0},{0,0,0,0},{0,0,0,0}};
			byte[][] frameSpriteIndex = {{0,0,24,30},{24,0,24,30},{48,0,24,30},{72,0,24,30}};
			drawX = posX + frameOffsets[(facingLeft ? 1 : 0)][frameId];
			drawY = posY + frameOffsets[2][frameId];
			SpriteRenderer.drawSprite(43, drawX, drawY+6, frameSpriteIndex[frameId], 36, (facingLeft?(byte)1:(byte)0), layer);
			break;
		}
		
		// Tag 5 draws from sheet 79 with the effect tables; all other tags use sheet 76 and the
		// attack tables.
		if(tag == 5) {
			drawX = posX + effectOffsets[(facingLeft ? 1 : 0)][frameId];
			drawY = posY + effectOffsets[2][frameId];
			drawSpriteParts(drawX, drawY + 6, frameId,(byte) 79, effectSprites, effectFrames, facingLeft,layer);
		}
		else {
			drawX = posX + attackOffsets[(facingLeft ? 1 : 0)][frameId];
			drawY = posY + attackOffsets[2][frameId];
			// In tag 3 the body is skipped on even counts, so it blinks.
			if (!(tag == 3 && count%2==0)) drawSpriteParts(drawX, drawY + 6, frameId, (byte)76, attackSprites, attackFrames, facingLeft,layer);
		}
	}
	
}


/**
 * 착지 시 호출되어 상태를 전환하고 점프/돌진 횟수를 초기화한다.
 */
public void endTurn(){
	if (integrityCheck17 != Checksum.expected[17]) return;
	// Only landings from falling states 7 and 10 pick a new state, in priority action, left,
	// right, then idle, and queue an animation at each foot.
	if (tag == 7 || tag == 10){
		if (keysHeld[KEY_ACTION]) changeState(STATE_ATTACK_HIGH);
		else if (keysHeld[KEY_LEFT]){
			changeState((byte) 1);
			facingLeft = true;
			
		}
		else if (keysHeld[KEY_RIGHT]){
			changeState((byte) 1);
			facingLeft = false;
		}
		else changeState(STATE_IDLE);
		world.queueAnimation(posX + 2, posY + 6, 1, 1);
		world.queueAnimation(posX+width - 2, posY + 6, 1, 0);
	}
	// Refilled on every landing, including floor and slope contacts that do not change state.
	throwsLeft = 1;
	chargesLeft = 1;
}

/**
 * 현재 상태에 따라 공격 판정 영역과 지속 시간을 설정한다.
 */
public void setAttackParams(){
	if (integrityCheck17 != Checksum.expected[17]) return;
	// Example: tag 4 at count 3 facing left gives x -30, width 42, so the box spans posX-30 to
	// posX+12.
	attackBoxX = attackBoxY = attackBoxWidth = attackBoxHeight = -1;
	if ((tag == 4 || tag == 20 || tag == 21) && count == 3) {
		attackBoxX = facingLeft ? -30 : 12;
		attackBoxY = 0;
		attackBoxWidth = 42;
		attackBoxHeight = 50;
	}
	if ((tag == 16 || tag == 17 || tag == 18)&& count == 1) {
		attackBoxX = facingLeft ? -18 : 12;
		attackBoxY = 0;
		attackBoxWidth = 28;
		attackBoxHeight = 20;
	}
	if (tag == 18 && count == 3) {
		attackBoxX = facingLeft ? -18 : -18;
		attackBoxY = 0;
		attackBoxWidth = 60;
		attackBoxHeight = 20;
	}
	if (tag == 19 && count == 2) {
		// The tag 19 box is wide and lowered by 7 pixels, with different left offsets per facing.
		attackBoxX = facingLeft ? -36 : -30;
		attackBoxY = 7;
		attackBoxWidth = 90;
		attackBoxHeight = 60;
	}
	// Tag 5 has its box on every count, unlike the other attacks which hit on one count only.
	if (tag == 5){
		attackBoxX = -34;
		attackBoxY = 0;
		attackBoxWidth = 92;
		attackBoxHeight = 80;
	}
}

/**
 * 특정 태그와 프레임일 때 공격 이펙트를 그린다.
 *
 * @param requiredTag 요구 태그
 * @param requiredFrame 요구 프레임
 * @param offsets 오프셋 배열
 * @param spriteId 스프라이트 ID
 */
void drawAttackFrame(byte requiredTag, int requiredFrame, byte[] offsets, byte spriteId) {
	if (integrityCheck17 != Checksum.expected[17]) return;
	if (tag == requiredTag && count == requiredFrame) {
		// With a row {24,-40,-10}, the overlay draws at posX+24 facing right or posX-40 facing
		// left, at y posY-10+6.
		SpriteRenderer.drawSpriteFrame(spriteId, posX + offsets[facingLeft ? 1 : 0], posY + offsets[2] + 6, 36, (facingLeft ? (byte)1 : (byte)0), 41);
	}
}

/**
 * 상태 업데이트 로직 (매 프레임 호출).
 * 입력 상태 반영, 물리 업데이트, 타이머 갱신 등을 수행.
 */
public void update() {
	// 무결성 검증: 변조 시 업데이트 skip
	if (integrityCheck15 != Checksum.expected[15]) return;
	// 이벤트 진행 중에는 플레이어 업데이트 skip
	if (this.world.stageLength - this.world.stageTime > 0)
		if (GameWorld.EVENT_FLAGS[1] == 1 && this.world.eventActive) return;
	// Level opening and start states freeze the player completely, timers included.
	if (GameCanvas.currentState == GameCanvas.stateLevelOpening || GameCanvas.currentState == GameCanvas.stateLevelStart) return;
	StageMap playfield = world.playfield;
	trailX = trailY = 0;
	// The invulnerability, health and energy timers tick down only while update runs.
	if (invulnTimer > 0) invulnTimer--;
	if (recoverTimer > 0) {
		if (health < maxHealth) health++;
		recoverTimer--;
	}
	// Energy gains 2 per tick while the regen timer is positive, and the timer drops by 2, e.g. a
	// timer of 6 lasts three ticks.
	if (energyRegenTimer > 0) {
		if (energy < 60) energy+=2;
		energyRegenTimer-=2;
	}
	// Only the clamp is conditional; the state switch below runs every tick whatever the health.
	if (health <= 0)
		health = 0;
		// Each case reads frameSequence[count], so count must stay below the sequence length;
		// cases either wrap count or leave the state through changeState, which resets it to 0.
		switch (phase) {
		case 0:
			width = 24; height = 50;
			switch(tag){
			case 0:
			frameSequence = new byte[]{0,0,0,0,1,1,1,1};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			// The idle loop moves only downward so floor contact is tested every tick.
			moveBy(0, walkSpeed);
			if (keysHeld[KEY_LEFT]){
				changeState((byte) 1);
				facingLeft = true;
			}else if (keysHeld[KEY_RIGHT]){
				changeState((byte) 1);
				facingLeft = false;
			}
			count++;
			if (count>=frameSequence.length){
				count = 0;
			}
			break;
			case 1:
			frameSequence = new byte[]{3,3,4,4,5,5,6,6,7,7,8,8};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			moveBy(facingLeft ? -walkSpeed : walkSpeed, walkSpeed);
			count++;
			if (count>=frameSequence.length){
				count = 0;
			}
			break;
			case 2:
			frameSequence = new byte[]{30,30,30,30};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			// The push is opposite to the facing: +6, +4, +2, +1 pixels when facing left, 13 in
			// total.
			moveBy((new byte[]{6,4,2,1})[count]*(facingLeft?1:-1), walkSpeed);
			if (count == 0) world.queueAnimation(posX + 12, posY + 6-34, 4, (facingLeft ? (byte)0 : (byte)1));
			count++;
			if (count>=frameSequence.length){
				changeState((byte)0);
			}
			break;
			case 3:
			frameId = 34;
			trailX += posX; trailY += posY;
			moveBy(0, 10);
			count++;
			if(count>=8){
				count = 8;
				// Count is pinned at 8, so the canvas transition is requested on every later tick.
				GameCanvas.changeState(GameCanvas.stateTransition);
			}
			break;
			case 4:
			frameSequence = new byte[]{21,21,21,22,22,23,23,23,23};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			moveBy((new byte[]{0,0,2,4,2,0,0,0,0})[count]*(facingLeft?-1:1), walkSpeed);
			// Holding jump during the last two frames chains attack 4 into 20, then 20 into 21,
			// and 21 back into 4.
			if (count >= frameSequence.length - 2 && keysHeld[KEY_JUMP]) {
				changeState((byte)20);
			}
			count++;
			if (count>=frameSequence.length){
				changeState((byte)0);
			}
			break;
			case 5:
			frameSequence = new byte[]{0,0,0,0,0,0,0,0,0,0};
			frameId = frameSequence[count];
			motionPath = new byte[][]{{0,0,6,8,8,8,8,6,0,0},{6,6,6,6,6,6,6,6,6,6}};
			trailX += posX; trailY += posY;
			// Row 0 is the horizontal speed, signed by facing; row 1 the downward step each tick.
			moveBy(facingLeft ? motionPath[0][count]*-1 : motionPath[0][count], motionPath[1][count]);
			count++;
			if (count>=frameSequence.length){
				changeState((byte)0);
			}
			break;
			case 6:
			case 9:
			frameSequence = new byte[]{9,9,10,10,10,10,10,10,10,10,10,11};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			int dispX = 0;
			// Rise per tick, totalling -75 pixels over twelve ticks; the last entry 0 ends the
			// rise.
			byte[] dispY = {-14,-12,-10,-10,-8,-6,-5,-4,-3,-2,-1,0};
			if(keysHeld[KEY_LEFT] && keysHeld[KEY_RIGHT]){
				dispX = 0;
			} else if(count > 1){
				if(keysHeld[KEY_LEFT])dispX = - 4;
				if(keysHeld[KEY_RIGHT])dispX = 4;
			}
			if (tag == 9) {
				// Tag 9 is the forward jump: after two ticks it moves 4 pixels in the facing
				// direction whatever keys are held.
				if (count > 1) moveBy(facingLeft ? -4 : 4 , dispY[count]);
				else moveBy(0, dispY[count]);
			}
			else moveBy(dispX, dispY[count]);
			if (count >= dispY.length - 1) {
				if (tag==6) changeState((byte)7);
				else changeState((byte)10);
			}
			// While animationLocked is set by an air throw, count stays put, so the rise resumes
			// at the same step when state 19 reverts.
			if (!animationLocked)count++;
			break;
			case 7:
			case 10:
			frameId = 15;
			trailX += posX; trailY += posY;
			dispX = 0;
			if(keysHeld[KEY_LEFT] && keysHeld[KEY_RIGHT]){
				dispX = 0;
			} else{
				if(keysHeld[KEY_LEFT])dispX = - 4;
				if(keysHeld[KEY_RIGHT])dispX = 4;
			}
			// Falling has no end here; it lasts until moveBy finds floor and endTurn changes
			// state.
			if (tag==10) moveBy(facingLeft ? -4 : 4, 10);
			else moveBy(dispX, 10);
			break;
			case 8:
			case 13:
			frameSequence = new byte[]{9,9,10,10,10,10,10,11};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			dispX = 0;
			// Second jump rise: four ticks of -6 and four of -4, 40 pixels in all.
			byte[] array = {-6,-6,-6,-6,-4,-4,-4,-4};
			if(keysHeld[KEY_LEFT] && keysHeld[KEY_RIGHT]){
				dispX = 0;
			} else{
				if(keysHeld[KEY_LEFT])dispX = - 4;
				if(keysHeld[KEY_RIGHT])dispX = 4;
			}
			if (tag == 13) moveBy(facingLeft ? -4 : 4, array[count]);
			else  moveBy(dispX, array[count]);
			if (count >= array.length  - 1) {
				changeState((byte)7);
			}
			if (!animationLocked)count++;
			break;
			case 11:
			width = 24; height = 30;
			frameId = 2;
			trailX += posX; trailY += posY;
			moveBy(0, walkSpeed);
			// From crouch, a direction starts crawl 29, and jump starts crouched attack 16.
			if(keysHeld[KEY_LEFT] && tag != 29){
				changeState((byte)29);
				facingLeft = true;
			}else if(keysHeld[KEY_RIGHT]&& tag != 29){
				changeState((byte)29);
				facingLeft = false;
			}
			else if (keysHeld[KEY_JUMP]) {
				changeState((byte)16);
			}
			break;
			case 14:
			frameSequence = new byte[]{37,37,37,37,37,37,37,37};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			// The background call is made on each of the eight ticks before special state 5
			// begins.
			world.game.drawBackground(0, 30);
			if (count == 1) world.queueAnimation(posX+12, posY + 6 - 20, 7, 0);
			count++;
			if (count>=frameSequence.length){
				changeState((byte)5);
			}
			break;
			case 16:
			width = 24; height = 30;
			// 16, 17 and 18 form a crouched chain: jump held in the last two frames advances it,
			// otherwise it returns to crouch 11.
			frameSequence = new byte[]{18,18,2,2,2,2};

			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			moveBy(0, walkSpeed);
			if (count >= frameSequence.length - 2 && keysHeld[KEY_JUMP]) {
				changeState((byte)17);
			}
			count++;
			if (count>=frameSequence.length){
				changeState((byte)11);
			}
			break;
			case 17:
			width = 24; height = 30;
			frameSequence = new byte[]{18,18,2,2,2,2};

			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			moveBy(0, walkSpeed);
			if (count >= frameSequence.length - 2 && keysHeld[KEY_JUMP]) {
				changeState((byte)18);
			}
			count++;
			if (count>=frameSequence.length){
				changeState((byte)11);
			}
			break;
			case 18:
			width = 24; height = 30;
			frameSequence = new byte[]{18,18,19,19,20,20,2,2};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			if (count ==2) world.queueAnimation(posX, posY, 6, facingLeft ? 1 : 0);
			moveBy(0, walkSpeed);
			count++;
			if (count>=frameSequence.length){
				changeState((byte)11);
			}
			break;
			
			case 19:
			frameSequence = new byte[]{12,12,13,13,14,14};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			// The zero move applies no gravity, so the body hangs in the air for the throw.
			moveBy(0, 0);
			count++;
			if (count>=frameSequence.length){
				animationLocked = false;
				// Airborne origins resume through revertState with their saved count; any other
				// origin returns to idle.
				if (previousTag == 6 || previousTag == 8 || previousTag == 7 || previousTag == 9 || previousTag == 10)revertState();
				else changeState((byte)0);
			}
			break;
			case 20:
			frameSequence = new byte[]{24,24,24,25,25,26,26,26,26};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			moveBy((new byte[]{0,0,2,4,2,0,0,0,0})[count]*(facingLeft?-1:1), walkSpeed);
			if (count >= frameSequence.length - 2 && keysHeld[KEY_JUMP]) {
				changeState((byte)21);
			}
			count++;
			if (count>=frameSequence.length){
				changeState((byte)0);
			}
			break;
			case 21:
			frameSequence = new byte[]{27,27,27,28,28,29,29};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			moveBy((new byte[]{0,2,4,6,2,0,0})[count]*(facingLeft?-1:1), walkSpeed);
			count++;
			if (count>=frameSequence.length){
				if (keysHeld[KEY_JUMP]) {
					changeState((byte)4);
				}else changeState((byte)0);
			}
			break;
			case 23:
			frameSequence = new byte[]{30,31,31,32,32,33,34};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			// Row 0 (facing right) moves left and row 1 moves right, away from the facing; row 2
			// lifts 16 pixels, then drops.
			byte[][] deathPath = {{0,-8,-8,-6,-4,-2,0},{0,8,8,6,4,2,0},{-8,-6,-2,2,6,8,10}};
			moveBy(deathPath[(facingLeft ? 1 : 0)][count], deathPath[2][count]);
			count++;
			if (count>=frameSequence.length){
				if (health > 0) {
					changeState((byte)24);
					// Lying time is 10 plus world.randomInt(20) ticks; with no health left, state
					// 3 runs instead.
					idleTimer = 10 + world.randomInt(20);
				}
				else changeState((byte)3);
				world.queueAnimation(posX-5, posY + 6, 1, 1);
				world.queueAnimation(posX+width+5, posY + 6, 1, 0);
			}
			break;
			case 24:
			frameId = 34;
			trailX += posX; trailY += posY;
			moveBy(0, 10);
			count++;
			if(count >= idleTimer){
				changeState((byte)25);
			}
			break;
			case 25:
			// Reset every tick of getting up, so the 20-tick countdown starts only after this
			// state ends.
			invulnTimer = 20;
			frameSequence = new byte[]{33,33,32,32,31,31,0,0};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			deathPath = new byte[][]{{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{10,10,10,10,10,10,10,10}};
			moveBy(deathPath[(facingLeft ? 1 : 0)][count], deathPath[2][count]);
			if (count == 7) {
				world.queueAnimation(posX-5, posY + 6, 1, 1);
				world.queueAnimation(posX+width+5, posY + 6, 1, 0);
			}
			count++;
			if (count>=frameSequence.length){
				changeState((byte)0);
			}
			break;
			case 27:
			frameSequence = new byte[]{0,0,0,1,1,1,1,1};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			moveBy(0, 10);
			// At count 3 a type 13 projectile is spawned ahead of the body, moving 12 pixels per
			// tick in the facing direction.
			if (count == 3) addEffect(posX+(facingLeft?-9:33),posY-28,13,(facingLeft?1:0),
					(facingLeft ? -12 : 12),0,15,5,0,0);
			count++;
			if (count>=frameSequence.length){
				changeState((byte)0);
			}
			break;
			case 29:
			width = 24; height = 30;
			frameSequence = new byte[]{0,0,1,1,2,2,3,3};
			frameId = frameSequence[count];
			trailX += posX; trailY += posY;
			moveBy((facingLeft ? -6 : 6), 6);
			count++;
			if (count>=frameSequence.length){
				// Crawl repeats while exactly one direction is held, calling changeState with the
				// same tag to restart count; otherwise it returns to crouch.
				if ((keysHeld[KEY_LEFT] && keysHeld[KEY_RIGHT])||(!keysHeld[KEY_LEFT] && !keysHeld[KEY_RIGHT])){
					changeState((byte)11);
				}
				else {
					if (keysHeld[KEY_LEFT]) facingLeft = true;
					else if (keysHeld[KEY_RIGHT]) facingLeft = false;
					changeState((byte)29);
				}
			}
			break;
			}
		}
	}
/**
 * 키 입력 처리.
 *
 * @param key 눌린 키 코드
 */
public void onKeyPressed(int key) {
	if (integrityCheck14 != Checksum.expected[14]) return;
	if (world.eventActive) return;
	if (cooldown > 0) cooldown--;
	// Several branches read this object's keysHeld, tag or energy while changing player, which is
	// the active player from world.players.
	Player player = world.players[GameWorld.activePlayer];
	switch (key) {
	default:
	break;
	// Each case accepts a negative code and a digit character as the same command.
	case -5:
	case '5':
	if (!world.autoScroll) {
		keysHeld[KEY_JUMP] = true;
		// On the ground this starts attack 4; rising or falling it spends the throw and locks the
		// animation in state 19.
		if (player.tag == 0 || player.tag == 1) changeState((byte) 4);
		if ((player.tag == 6 || player.tag == 9 || player.tag == 7 || player.tag == 10)) {
			if(player.throwsLeft > 0){
				player.animationLocked = true;
				player.changeState((byte)19);
				player.throwsLeft--;
			}
		}
	}
	break;
	case -4:
	case '6':
	if (!world.autoScroll) {
		keysHeld[KEY_RIGHT] = true;
		if (player.tag == 6 || player.tag == 7) player.facingLeft = false;
	}
	break;
	case -3:
	case '4':
	if (!world.autoScroll) {
		keysHeld[KEY_LEFT] = true;
		if (player.tag == 6 || player.tag == 7) {
			player.facingLeft = true;
			facingLeft = true;
		}
	}
	break;
	case -2:
	case '8':
	// While crouched, holding this key sets autoScroll, which blocks the jump, direction and
	// attack commands until release.
	if (tag == 0) changeState((byte)11);
	else {
		if (tag == 11) world.autoScroll = true;
	}
	break;
	case -1:
	case '2':
	if (!world.autoScroll) {
		// Doors are checked before the jump starts.
		world.checkDoors();
		keysHeld[KEY_ACTION] = true;
		if (player.tag == 0 || player.tag == 1) {
			
			player.changeState(STATE_ATTACK_HIGH);
			player.world.queueAnimation(player.posX + 2, player.posY + 6, 1, 1);
			player.world.queueAnimation(player.posX + width - 2, player.posY + 6, 1, 0);
			
		} else {   
			// The double jump is allowed late in the rise (count 6 or more) or early in the fall
			// (count 3 or less), once per landing.
			if (player.chargesLeft > 0 && ((tag == 6 && count >= 6) || (tag == 7 && count <= 3))) {
				player.changeState((byte)8);
				player.chargesLeft--;
			} else if (player.tag == 11) {
				player.changeState(STATE_IDLE);
			}
		}
	}
	break;
	case '0':
		
		if (player.tag == 0) {
			// Special attack costs 30 energy, e.g. 45 leaves 15, and starts only from idle.
			if (energy >= 30) {
				energy -= 30;
				changeState((byte)5);
			}
		}
	break;
	case '3':
	case '1':
	if (!world.autoScroll) {
		// '1' jumps forward to the left and '3' to the right; in the air the same keys give double
		// jump 13.
		if (key == '1') player.facingLeft = true;
		else player.facingLeft = false;
		if (player.tag == 0 || player.tag == 1) {
			player.changeState((byte)9);
			player.world.queueAnimation(player.posX + 2, player.posY + 6, 1, 1);
			player.world.queueAnimation(player.posX + width - 2, player.posY + 6, 1, 0);
		}
		else {   
			if (player.chargesLeft > 0 && ((tag == 9 && count >= 6) ||(tag == 6 && count >= 6 ) || (tag == 7 && count <= 3))) {
				player.changeState((byte)13);
				player.chargesLeft--;
			}
		}
	}
	break;

	case '7':
	if (player.tag == 0 && world.lives > 0) {
		changeState((byte)27);
		world.lives--;
	}
	break;

	case '9':
	// Prints x and y concatenated with no separator.
	System.out.println(posX+""+posY);
	break;
	}
}

/**
 * 키 해제 처리.
 *
 * @param key 해제된 키 코드
 */
public void onKeyReleased(int key) {
	if (integrityCheck14 != Checksum.expected[14]) return;
	switch (key) {
	case -5:
	case '5':
	keysHeld[KEY_JUMP] = false;
	break;
	case -4:
	case '6':
	keysHeld[KEY_RIGHT] = false;
	// Releasing a direction while walking returns to idle even if the other direction is still
	// held.
	if (tag == 1) changeState(STATE_IDLE);
	break;
	case -3:
	case '4':
	keysHeld[KEY_LEFT] = false;
	if (tag == 1) changeState(STATE_IDLE);
	break;
	case -2:
	case '8':
	if (tag == 11) world.autoScroll = false;
	break;
	case -1:
	case '2':
	keysHeld[KEY_ACTION] = false;
	break;


	}
}
private void drawSpriteParts(int x, int y, int index,byte spriteId, short[][] sprites, byte[][] parts, boolean flipped,int layer) {
	if (integrityCheck15 != Checksum.expected[15]) return;
	// index is the frameId, selecting one row of parts for that frame.
	byte[] partData = parts[index];
	// 파츠 데이터는 5바이트 단위: 스프라이트 번호, 좌측 X, Y, 반전 시 X, 반전 플래그
	for (int j = 0; j < partData.length; j += 5) {
		// When flipped, the mirrored x column is used and the part's own flip bit is inverted, so
		// a part already flipped draws unflipped.
		SpriteRenderer.drawSpriteSegment(spriteId, x + partData[j + (flipped ? 3 : 1)], y + partData[j + 2], sprites[partData[j]], 36, flipped ? (byte)(partData[j + 4]^1) : partData[j + 4],layer);
	}
}
/**
 * 플레이어의 상태를 변경한다.
 *
 * @param newState 새 상태 ID
 */
public void changeState(byte newState){
	if (integrityCheck15 != Checksum.expected[15]) return;
	// The counter is always reset, even when newState equals the current tag; looping states such
	// as 29 rely on this.
	savedCount = count;
	count = 0;
	previousTag = tag;
	tag = newState;
}
/**
 * 직전 상태로 되돌린다.
 */
public void revertState(){
	if (integrityCheck14 != Checksum.expected[14]) return;
	count = savedCount;
	// level is used as a swap slot, so after this call it holds the tag being left; previousTag
	// gets that tag, so a second revert swaps back.
	level = tag;
	tag = previousTag;
	previousTag = level;
}
/**
 * 방향 설정.
 *
 * @param dir 방향값
 */
public void setDirection(byte dir){
	if (integrityCheck16 != Checksum.expected[16]) return;
	// Only the previous value is kept, one step deep.
	previousDirection = direction;
	direction = dir;
}

/**
 * 이펙트를 이동시키고 수명이 다하거나 화면을 벗어난 것을 제거한다.
 */
public static void updateEffects() {
	if (integrityCheck16 != Checksum.expected[16]) return;
	// Iterating backwards lets removeElementAt drop items without skipping the next one.
	for (int i = effects.size() - 1; i >= 0; i--) {
		int[] effect = (int[]) effects.elementAt(i);
		switch (effect[2]) {
		case 13:
			effect[0] += effect[4];
			// Type 13 moves by speedX and ages by one; it survives only under age 20 and inside
			// cameraX-20 to cameraX+viewWidth+5. Other types are neither moved nor removed.
			if (++effect[8] < 20 && effect[0] > StageMap.cameraX - 20 && effect[0] < StageMap.cameraX + StageMap.viewWidth + 5) break;
			effects.removeElementAt(i);
			break;
		default:
			break;
		}
	}
}

/**
 * 이펙트를 갱신한 뒤 그린다.
 */
public static void drawEffects() {
	if (integrityCheck16 != Checksum.expected[16]) return;
	// Updating first means expired projectiles are removed before drawing.
	updateEffects();
	int size = effects.size();
	for (int i = 0; i < size; i++) {
		int[] effect = (int[]) effects.elementAt(i);
		switch (effect[2]) {
		case 13:
			// A 15x5 region is drawn at x-7, y+3, flipped when the flip field is non-zero, on
			// layer 50.
			SpriteRenderer.drawSpriteRegion(13, effect[0] - 7, effect[1] + 3, 0, 13, 15, 5, 36, effect[3] == 0 ? (byte)0 : (byte)1, 50);
			break;
		default:
			break;
		}
	}
}

/**
 * 이펙트를 목록에 추가한다.
 */
public void addEffect(int x, int y, int type, int flip, int speedX, int speedY, int width, int height, int age, int extra) {
	if (integrityCheck15 != Checksum.expected[15]) return;
	// Field order here must match the indices read by updateEffects and drawEffects.
	int[] effect = new int[10];
	effect[0] = x;
	effect[1] = y;
	effect[2] = type;
	effect[3] = flip;
	effect[4] = speedX;
	effect[5] = speedY;
	effect[6] = width;
	effect[7] = height;
	effect[8] = age;
	effect[9] = extra;
	effects.addElement(effect);
}
}
