/*
 * Each test drives the started MIDlet through one part of the game by setting static state,
 * pressing keys and painting frames, then checks the state byte, the queued sprite commands and
 * texts, player and enemy fields, the music player or the record store. Tests share one canvas and
 * one game across the class, so each begins by putting itself in a known state with menu(), play()
 * or direct field writes rather than relying on what an earlier test left.
 * exit_releasesTheMusicAndEndsTheMIDlet ends the MIDlet and calls launch() again so that later
 * tests still find a running canvas.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, through GameMIDlet as MicroEmulator runs it. */
public class JobsTest extends GameTestBase
{
	@Test
	public void start_splashesLoadingSoundPromptTitleThenMenu()
	{
		// Back to the first splash state with timer zero, so the frame counts below land exactly
		// on each state change: 19 frames of logo, then state -2, then 20 frames more to state 20.
		GameCanvas.currentState = -3;
		GameCanvas.menuIndex = 0;
		canvas.timer = 0;
		frames(19);
		assertNotNull("logo splash", drawn(54));
		frame();
		assertEquals(-2, state());
		frames(20);
		assertEquals(20, state());
		frame();
		assertTrue(texts().contains("加载中") && texts().contains("请稍侯"));
		frames(14);
		assertEquals(26, state());
		frame();
		assertTrue(texts().contains("要打开声音吗？"));
		// Choosing sound on the prompt must both set soundOn and move straight to state 0.
		key(-6);
		assertTrue(GameCanvas.soundOn);
		assertEquals(0, state());
		boolean prompt = false;
		// Presses the confirm key on every frame until timer reaches 65 and checks the state never
		// leaves 0, so input is ignored before tick 65; the press-any-key text must appear at
		// least once on the way.
		while (canvas.timer < 65)
		{
			key(-5);
			assertEquals("no key before tick 65", 0, state());
			frame();
			prompt |= texts().contains("按任意键继续");
		}
		assertTrue(prompt);
		key('1');
		assertEquals(2, state());
	}

	@Test
	public void mainMenu_cursorWrapsIconsFollowAndChooses()
	{
		menu();
		assertEquals(0, GameCanvas.menuIndex);
		// Moving back from entry 0 wraps to the last entry, 5, and one step forward from 5 wraps
		// to 0; the following one back and three forward then land on entry 2.
		key(-1);
		assertEquals(5, GameCanvas.menuIndex);
		key('8');
		assertEquals(0, GameCanvas.menuIndex);
		key(-2);
		key('2');
		key('8');
		key('8');
		assertEquals(2, GameCanvas.menuIndex);
		frame();
		// The icon for entry 2 is queued at y = 50 + 10 + 2 * 40 + 11 = 151, so each entry is 40
		// px below the one before.
		assertEquals(50 + 10 + 2 * 40 + 11, drawn(101)[3]);
		key(-5);
		assertEquals("help", 5, state());
		menu();
		key(-2);
		key(-2);
		key(-2);
		key(-6);
		assertEquals("settings", 4, state());
		menu();
		key(-1);
		key(-1);
		key('5');
		assertEquals("about", 6, state());
	}

	@Test
	public void newGame_loadsLevelMinusOneAndPlaysTheOpeningScene()
	{
		menu();
		key(-2);
		key(-5);
		assertEquals(1, state());
		frame();
		// Two loading texts match across these tests: one line here and two separate lines in the
		// start splash.
		assertTrue(texts().contains("加载中请稍候"));
		while (state() == 1) frame();
		assertEquals(-1, GameWorld.levelId);
		assertEquals(136, StageMap.mapSize[0]);
		assertEquals(16, canvas.game.enemies.length);
		assertEquals(14, state());
		frame();
		boolean wipe = false;
		// The opening transition is recognised by any ARC command queued in that frame.
		for (int i = 0; i < SpriteRenderer.MAX_SPRITES; i++) wipe |= SpriteRenderer.commands[i][0] == SpriteRenderer.ARC;
		assertTrue("circle wipe", wipe);
		while (state() == 14) frame();
		frame();
		assertTrue(canvas.game.eventActive);
		StringBuffer shown = new StringBuffer();
		// Runs up to 2000 frames until play resumes with no event left, closing each dialogue as
		// it appears.
		for (int i = 0; i < 2000 && (state() != 7 || canvas.game.eventActive); i++)
		{
			frame();
			// A dialogue stays up for several frames, so an index is appended only when it differs
			// from the last one recorded; the scene must show dialogues 0 to 7 in order.
			if (state() == 10 && !shown.toString().endsWith("" + GameCanvas.dialogIndex)) shown.append(GameCanvas.dialogIndex);
			if (state() == 10) key(-5);
		}
		assertEquals("01234567", shown.toString());
		assertEquals(7, state());
		assertEquals(304, player().posY);
	}

	@Test
	public void continue_withSaveLoadsItsLevelAndDoorElseNewGame() throws Exception
	{
		GameWorld.levelId = 3;
		canvas.game.exitDir = 2;
		canvas.saveGame();
		// The snapshot is altered after saving, and Continue is still expected to give the player
		// 60 health.
		GameWorld.playerSnapshots[0][6] = 5;
		menu();
		key(-5);
		for (int i = 0; i < 100 && state() != 7; i++) frame();
		assertEquals(3, GameWorld.levelId);
		// The level 3 spawn for door exit 2 is (232, 304), the same point the level route below
		// reaches from level 2.
		assertEquals(232, player().posX);
		assertEquals(304, player().posY);
		assertEquals("fresh stats", 60, player().health);
		// Without a save, Continue takes the new game path: loading state 1 with level -1.
		canvas.hasSave = false;
		menu();
		key(-5);
		assertEquals(1, state());
		assertEquals("new game", -1, GameWorld.levelId);
	}

	@Test
	public void help_pagesTurnAndReturnToItsOpener()
	{
		menu();
		GameCanvas.changeState((byte) 5);
		frame();
		assertTrue(texts().contains("招贤大会上李靖出尽"));
		assertTrue(texts().contains(">>") && !texts().contains("<<"));
		key('6');
		frame();
		assertTrue(texts().contains("-方向键上") && texts().contains("<<") && texts().contains(">>"));
		key(-4);
		key(-4);
		frame();
		assertEquals(2, GameCanvas.menuIndex);
		assertTrue(texts().contains("<<") && !texts().contains(">>"));
		key('4');
		assertEquals(1, GameCanvas.menuIndex);
		key(-7);
		assertEquals(2, state());
		GameCanvas.changeState((byte) 3);
		key(-2);
		key(-5);
		assertEquals(5, state());
		key(-7);
		assertEquals("back to the pause menu", 3, state());
	}

	@Test
	public void settings_toggleSoundStartsAndStopsTheMusic()
	{
		GameCanvas.soundOn = false;
		menu();
		GameCanvas.changeState((byte) 4);
		frame();
		assertTrue(texts().contains("声音") && texts().contains("关"));
		key(-6);
		frame();
		assertTrue(texts().contains("开"));
		// MMAPI stop() leaves a started player PREFETCHED, so the second toggle is seen as that
		// state rather than CLOSED.
		assertEquals(javax.microedition.media.Player.STARTED, MusicPlayer.player.getState());
		key(-6);
		frame();
		assertTrue(texts().contains("关"));
		assertEquals(javax.microedition.media.Player.PREFETCHED, MusicPlayer.player.getState());
		key(-7);
		assertEquals(2, state());
	}

	@Test
	public void about_showsThePublisherAndReturns()
	{
		menu();
		GameCanvas.changeState((byte) 6);
		frame();
		assertTrue(texts().contains("星辰游戏代理发行"));
		key(-7);
		assertEquals(2, state());
	}

	@Test
	public void exit_releasesTheMusicAndEndsTheMIDlet() throws Exception
	{
		GameCanvas.soundOn = true;
		menu();
		javax.microedition.media.Player music = MusicPlayer.player;
		GameCanvas.menuIndex = 5;
		key(-5);
		// Exit must close the player and clear MusicPlayer.player before the quitting screen even
		// paints.
		assertNull(MusicPlayer.player);
		assertEquals(javax.microedition.media.Player.CLOSED, music.getState());
		assertEquals(19, state());
		frame();
		assertTrue(texts().contains("正在退出游戏"));
		// The MIDlet context stays for ten frames of state 19 and is gone after the eleventh.
		frames(9);
		assertNotNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
		frame();
		assertNull("the MIDlet ended", MIDletBridge.getMIDletContext(GameMIDlet.instance));
		// Restarts the MIDlet, which launch() does after resetting the quitting state, so the
		// following tests run against a live game.
		launch();
	}

	@Test
	public void playerMoves_walkJumpCrouchAttackSpecialAndDart()
	{
		play(1, 0);
		clearEnemies();
		Player p = player();
		canvas.keyPressed('6');
		frames(3);
		assertEquals(1, p.tag);
		// Walking from the level 1 spawn at 404 moves the player 12 px in three frames.
		assertEquals(404 + 12, p.posX);
		canvas.keyReleased('6');
		canvas.keyPressed(-3);
		frames(40);
		assertEquals("the block's wall", 224, p.posX);
		canvas.keyReleased(-3);
		moveTo(330, 304);
		key('2');
		int top = 304;
		// Records the highest point of the jump; the platform at y 192 with the player's 50 px
		// height caps it at 242.
		for (int i = 0; i < 30; i++, frame()) top = Math.min(top, p.posY);
		assertEquals("the ceiling of the platform above", 192 + 50, top);
		assertEquals(0, p.tag);
		moveTo(100, 304);
		key('3');
		frames(7);
		assertEquals(9, p.tag);
		key('3');
		// A second press during the air move gives tag 13, the dash.
		assertEquals("dash in the air", 13, p.tag);
		frames(30);
		assertTrue(p.posX > 130);
		key('2');
		frames(7);
		key('2');
		assertEquals("second jump", 8, p.tag);
		frames(30);
		key('8');
		frame();
		assertEquals(11, p.tag);
		assertEquals(30, p.height);
		canvas.keyPressed('4');
		frame();
		assertEquals("roll", 29, p.tag);
		canvas.keyReleased('4');
		frames(9);
		canvas.keyPressed('5');
		frames(14);
		assertEquals("crouching attack chain", 18, p.tag);
		canvas.keyReleased('5');
		frames(10);
		assertEquals(11, p.tag);
		key('2');
		assertEquals(0, p.tag);
		canvas.keyPressed('5');
		frames(20);
		assertEquals("attack chain", 21, p.tag);
		canvas.keyReleased('5');
		frames(10);
		key('2');
		frames(3);
		key(-5);
		assertEquals("strike in the air", 19, p.tag);
		frames(30);
		assertEquals(0, p.tag);
		// The special move costs 30 energy: 40 leaves 10, and the next try with 10 leaves the tag
		// at 0.
		p.energy = 40;
		key('0');
		assertEquals(5, p.tag);
		assertEquals(10, p.energy);
		frames(12);
		key('0');
		assertEquals("no energy for it", 0, p.tag);
		int darts = canvas.game.lives;
		key('7');
		frames(4);
		assertEquals(darts - 1, canvas.game.lives);
		// A thrown dart costs one from lives and adds an effect of kind 13 to Player.effects; the
		// boss test reuses kind 13 to stun.
		assertEquals(13, ((int[]) Player.effects.lastElement())[2]);
		frames(6);
		// Key '9' prints the player position to System.out, captured here; at (404, 304) the text
		// would be "404304".
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		key('9');
		System.setOut(out);
		assertEquals(p.posX + "" + p.posY, printed.toString().trim());
	}

	@Test
	public void enemies_behaveGetHurtDieAndHurtThePlayer()
	{
		GameWorld w = play(5, 2);
		clearEnemies();
		Enemy flier = w.enemies[0], walker = w.enemies[1], turret = w.enemies[2];
		// The walker, turret and flier are placed around the player at 540 so all three act within
		// 60 frames; the strings collect each state per frame for the checks below.
		walker.loadConfig(new short[] { 640, 304, 1, 26, 1, 640, 304, 1, 2, 16 });
		turret.loadConfig(new short[] { 600, 304, 2, 26, 1, 600, 304, 1, 2, 5 });
		flier.loadConfig(new short[] { 500, 240, 0, 26, 1, 500, 240, 1, 2, 5 });
		moveTo(540, 304);
		String walks = "", fires = "", flies = "";
		boolean shot = false, hurt = false;
		for (int i = 0; i < 60; i++)
		{
			frame();
			walks += walker.state + ",";
			fires += turret.state + ",";
			flies += flier.state + ",";
			for (int k = 0; k < w.effects.size(); k++) shot |= ((int[]) w.effects.elementAt(k))[2] == 35;
			// All three conditions must hold in the same frame, the one right after a hit starts
			// the player's invulnerability and the shake.
			hurt |= player().invulnTimer == 19 && GameWorld.shakeTimer == 4 && w.playfield.invert;
		}
		assertTrue("chases and strikes", walks.startsWith("1,") && walks.indexOf(",4,") > 0);
		assertTrue("fires", fires.indexOf(",4,") > 0 && shot);
		assertTrue("swoops", flies.indexOf(",4,") > 0);
		assertTrue(hurt);
		assertTrue(player().health < 60);
		walker.setState((byte) 2);
		frames(5);
		assertTrue(walker.state != 2);
		walker.health = 0;
		walker.setState((byte) 23);
		frames(6);
		assertEquals("dead", 3, walker.state);
		frames(2);
		int bubbles = 0;
		// A dead walker leaves three effects of kind 82 behind.
		for (int k = 0; k < w.effects.size(); k++) if (((int[]) w.effects.elementAt(k))[2] == 82) bubbles++;
		assertEquals("energy bubbles", 3, bubbles);
		clearEnemies();
		turret.loadConfig(new short[] { 600, 304, 2, 26, 1, 600, 304, 1, 2, 5 });
		moveTo(540, 304);
		player().health = 60;
		for (int i = 0; i < 60 && player().health == 60; i++) frame();
		// One turret shot on the same ground takes 5 health, 60 to 55; the loop stops on the first
		// change so a second hit cannot blur it.
		assertEquals("its shot hurts on the same ground", 55, player().health);
		clearEnemies();
		for (int i = 0; i < 100 && player().tag != 0; i++) frame();
		walker.loadConfig(new short[] { 640, 304, 1, 26, 1, 640, 304, 1, 2, 16 });
		player().facingLeft = false;
		w.lives = 1;
		key('7');
		// A dart with one left, thrown right at the walker 100 px away, must stun it into state 28
		// within 20 frames.
		for (int i = 0; i < 20 && walker.state != 28; i++) frame();
		assertEquals("stunned by the dart", 28, walker.state);
		Enemy hopper = play(1, 0).enemies[1];
		clearEnemies();
		hopper.loadConfig(new short[] { 330, 304, 6, 0, 0, 330, 304, 0, 0, 10 });
		hopper.setState((byte) 1);
		frames(10);
		// A hopper jumping at 330 under the level 1 platform at 192 is expected in state 7, its
		// head hit, within 10 frames.
		assertEquals("its head hits the platform at 192", 7, hopper.state);
		for (int i = 0; i < 30 && hopper.state != 0; i++) frame();
		assertEquals("falls back and lands", 304, hopper.posY);
	}

	@Test
	public void itemsAndHud_pickupsBreakablesAndTheHud()
	{
		GameWorld w = play(0, 1);
		clearEnemies();
		player().health = 30;
		moveTo(1456, 304);
		frames(2);
		// Stepping on the heal pickup marks trigger 1 used in two frames; 30 frames later health
		// has risen from 30 to 54.
		assertEquals(1, StageMap.triggers[1][3]);
		frames(30);
		assertEquals("healed", 54, player().health);
		int darts = w.lives;
		moveTo(1600, 280);
		frame();
		assertEquals(darts + 1, w.lives);
		moveTo(1226, 224);
		canvas.keyPressed(-5);
		frames(4);
		canvas.keyReleased(-5);
		assertEquals("broken", 1, StageMap.triggers[7][3]);
		frames(8);
		assertEquals("its dart shows", 1232, StageMap.triggers[6][0]);
		// Trigger 0 is replaced so that a signpost stands beside the player; its fifth value
		// matches the dialogue index 3 the press opens.
		StageMap.triggers[0] = new short[] { 1240, 224, 1, 0, 3, 0 };
		moveTo(1226, 224);
		frames(12);
		key(-5);
		frames(4);
		assertEquals("signpost", 10, state());
		assertEquals(3, GameCanvas.dialogIndex);
		GameCanvas.changeState((byte) 7);
		frame();
		// The health bar width is health * 68 / 60, so full health 60 gives 68 px and 30 gives 34.
		assertEquals(player().health * 68 / 60, hudBar(10));
		assertNotNull("dart count", drawn(15));
		w.flashActive = true;
		frame();
		assertNotNull("flash marker", drawn(3));
	}

	@Test
	public void trapZone_holdsTheCameraSendsItsWavesAndOpensTheGate()
	{
		GameWorld w = enterLevel0TrapZone();
		assertTrue(w.trapActive);
		// After sending the first pair the zone's count has gone from 3 to 2.
		assertEquals(3 - 1, w.triggerZones[0][2]);
		// The first pair appears 120 px either side of the zone at 1784: 1648 on the left,
		// counting 16 px more, and 1904 on the right.
		assertEquals("the first pair", 1784 - 120 - 16, w.enemies[0].posX);
		assertEquals(1784 + 120, w.enemies[1].posX);
		frames(7);
		// While the trap holds, the camera stays at 1784 - 88 = 1696 however the player moves.
		assertEquals("held on the zone", 1784 - 88, StageMap.cameraX);
		assertEquals(3, beatPairs(w));
		assertFalse(w.trapActive);
		assertEquals(-1, w.triggerZones[0][3]);
		assertTrue("flagged", w.flashActive);
		w = play(2, 0);
		clearEnemies();
		moveTo(392, 288);
		key('2');
		assertEquals("gate shut", 7, state());
		moveTo(360, 288);
		frame();
		beatPairs(w);
		frame();
		assertEquals("gate open", 0, StageMap.triggers[0][3]);
		moveTo(392, 288);
		key('2');
		assertEquals(15, state());
		assertEquals(3, GameWorld.levelId);
	}

	/** Beats each pair the trap zone sends, as the attacks do: no health left, knocked down. */
	static int beatPairs(GameWorld w)
	{
		// A new pair is counted whenever enemy 0 is neither dead (3) nor knocked down (23); both
		// members are then set to no health and state 23, and the loop stops when the trap ends or
		// after 100 frames.
		int pairs = 0;
		for (int i = 0; i < 100 && w.trapActive; i++)
		{
			if (w.enemies[0].state != 3 && w.enemies[0].state != 23)
			{
				pairs++;
				for (int k = 0; k < 2; k++)
				{
					w.enemies[k].health = 0;
					w.enemies[k].setState((byte) 23);
				}
			}
			frame();
		}
		return pairs;
	}

	@Test
	public void dialogue_typesCompletesTurnsThePageAndCloses()
	{
		play(1, 0);
		clearEnemies();
		canvas.game.setNextScene(2);
		String line = GameCanvas.dialogLines[2];
		frames(4);
		assertTrue(texts().contains("红佛:"));
		assertTrue(texts().contains(line.substring(0, 3)));
		key(-5);
		frame();
		// A confirm press while the page is still typing is ignored: four characters shown, no
		// jump to the end.
		assertEquals("too early", 4, GameCanvas.charCount);
		frame();
		key('5');
		frame();
		// Key '5' completes the page, which holds two lines of nine characters; the next confirm
		// turns to page 2, starting at character 18.
		assertTrue(texts().contains(line.substring(0, 9)) && texts().contains(line.substring(9, 18)));
		key(-5);
		assertEquals(2, GameCanvas.pageIndex);
		frame();
		assertTrue(texts().contains(line.substring(18, 19)));
		key(-5);
		// The first press completes the last page and the second marks it done; two frames later
		// play resumes.
		key(-5);
		assertTrue(GameCanvas.pageDone);
		frames(2);
		assertEquals(7, state());
	}

	@Test
	public void levelChange_theWholeRouteWithItsAutosaves() throws Exception
	{
		// level, x and y of its exit or door (door: 1), next level, its spawn point
		int[][] route = { { -1, 2072, 256, 0, 0, 24, 288 }, { 0, 836, 304, 1, 1, 404, 304 }, { 1, 20, 144, 1, 0, 680, 160 },
				{ 0, 1900, 288, 0, 2, 24, 304 }, { 2, 390, 288, 1, 3, 232, 304 }, { 3, 36, 96, 1, 2, 264, 160 },
				{ 2, 1490, 304, 0, 4, 488, 304 }, { 4, 372, 112, 1, 2, 2360, 176 }, { 2, 2376, 304, 1, 4, 488, 304 }, { 4, 372, 112, 1, 2, 2360, 176 },
				{ 2, 2620, 176, 0, 5, 30, 304 },
				{ 5, 1975, 304, 0, 6, 30, 304 }, { 6, 1975, 304, 0, 7, 30, 304 } };
		play(-1, 0);
		GameWorld.EVENT_FLAGS = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		for (int i = 0; i < route.length; i++)
		{
			int[] r = route[i];
			assertEquals(r[0], GameWorld.levelId);
			clearEnemies();
			// Marks the first trap zone done, as a finished zone is left, so no wave holds the
			// player on the way.
			if (canvas.game.triggerZones != null) canvas.game.triggerZones[0][3] = -1;
			frame();
			moveTo(r[1], r[2]);
			if (r[3] == 1) key('2');
			for (int k = 0; k < 300 && !(state() == 7 && GameWorld.levelId == r[4]); k++) frame();
			assertEquals(r[4], GameWorld.levelId);
			assertEquals("spawn " + i, r[5], player().posX);
			assertEquals("spawn " + i, r[6], player().posY);
			RecordStore store = RecordStore.openRecordStore("shuihu", false);
			// Every level change autosaves record 1 as 1, the new level and the level just left;
			// for row 0 that is {1, 0, -1}.
			assertArrayEquals(new byte[] { 1, (byte) r[4], (byte) r[0] }, store.getRecord(1));
			store.closeRecordStore();
		}
	}

	@Test
	public void pauseMenu_continueHelpSettingsAndBackToTheMainMenu()
	{
		play(1, 0);
		key(-6);
		assertEquals(3, state());
		frame();
		assertTrue(texts().contains("继续游戏") && texts().contains("游戏帮助") && texts().contains("游戏设置") && texts().contains("回主菜单"));
		key(-2);
		key('8');
		key('8');
		key('8');
		assertEquals(0, GameCanvas.menuIndex);
		// Back from entry 0 wraps to entry 3, the return to the main menu.
		key(-1);
		assertEquals(3, GameCanvas.menuIndex);
		key(-1);
		key(-5);
		assertEquals("settings", 4, state());
		key(-7);
		assertEquals(3, state());
		key(-5);
		assertEquals("continue", 7, state());
		key(-6);
		key(-1);
		// Entry 3 leads to state 21, which shows its text and returns to the main menu after ten
		// frames.
		key('5');
		assertEquals(21, state());
		frame();
		assertTrue(texts().contains("正在返回主界面"));
		frames(10);
		assertEquals(2, state());
	}

	@Test
	public void pause_rightSoftOrHidingPausesAndRightSoftResumes()
	{
		play(1, 0);
		GameCanvas.soundOn = true;
		MusicPlayer.play(0);
		key(-7);
		assertEquals(9, state());
		assertEquals(javax.microedition.media.Player.PREFETCHED, MusicPlayer.player.getState());
		frame();
		assertNotNull("pause mark", drawn(73));
		key(-7);
		assertEquals(7, state());
		assertEquals(javax.microedition.media.Player.STARTED, MusicPlayer.player.getState());
		// hideNotify pauses the game and stops the music just as the right soft key does;
		// serviceRepaints lets any repaint it asked for run before the checks.
		canvas.hideNotify();
		canvas.serviceRepaints();
		assertEquals(9, state());
		assertEquals(javax.microedition.media.Player.PREFETCHED, MusicPlayer.player.getState());
		key(-7);
		assertEquals(7, state());
	}

	@Test
	public void death_knocksThePlayerDownAndReturnsToTheMainMenu()
	{
		GameWorld w = play(1, 0);
		clearEnemies();
		player().health = 5;
		// A damaging effect at the player's own position takes the last 5 health; the player then
		// goes from knocked down (23) to dead (3) and the game leaves state 7 for 15, then 21,
		// then the main menu.
		w.addEffect(player().posX, player().posY, 35, false, 0, 0, 30, 4, 0, 0);
		frame();
		assertEquals(0, player().health);
		assertEquals(23, player().tag);
		for (int i = 0; i < 100 && state() == 7; i++) frame();
		assertEquals(3, player().tag);
		assertEquals(15, state());
		for (int i = 0; i < 100 && state() == 15; i++) frame();
		assertEquals(21, state());
		frames(11);
		assertEquals(2, state());
	}

	@Test
	public void win_theBossBeatenTheEndingScrollsAndTheMenuReturns()
	{
		GameWorld w = play(7, 6);
		// With event flag 3 cleared, stepping near the boss at 3464 is expected to raise event 4,
		// dialogue 16.
		GameWorld.EVENT_FLAGS[3] = 0;
		Enemy boss = w.enemies[0];
		clearEnemies();
		boss.posX = 3464;
		moveTo(3400, 304);
		frame();
		assertEquals(4, w.pendingEvent);
		runDialogues(200);
		assertEquals(16, GameCanvas.dialogIndex);
		moveTo(boss.posX - 34, 304);
		player().facingLeft = false;
		boss.health = 8;
		// A kind 13 effect, as a thrown dart makes, placed at the boss stuns it into state 28; the
		// attack then finishes it, opening dialogue 17 and setting gameWon.
		Player.effects.addElement(new int[] { boss.posX + 7, boss.posY - 3, 13, 0, 0, 0, 15, 5, 0, 0 });
		frame();
		assertEquals("stunned", 28, boss.state);
		key('5');
		for (int i = 0; i < 200 && state() != 15; i++)
		{
			frame();


			if (state() == 10) key(-5);
		}
		assertEquals(17, GameCanvas.dialogIndex);
		assertTrue(GameWorld.gameWon);
		for (int i = 0; i < 100 && state() == 15; i++) frame();
		assertEquals(27, state());
		frames(2);
		// The ending text rises 2 px a frame, kept in menuIndex: 4 after two frames.
		assertEquals("the text rises 2 px a frame", 4, GameCanvas.menuIndex);
		for (int i = 0; i < 400 && state() == 27; i++) frame();
		assertEquals(2, state());
		GameCanvas.changeState((byte) 27);
		// Once the ending starts over, a confirm press skips it straight to the main menu.
		key(-5);
		assertEquals(2, state());
	}

	static int hudBar(int y)
	{
		for (int i = 0; i < SpriteRenderer.MAX_SPRITES; i++)
		{
			int[] c = SpriteRenderer.commands[i];
			// Finds the HUD bar drawn from image 89 whose world y sits y px below the camera top,
			// and returns its width, or -1 when none was queued.
			if (c[0] == SpriteRenderer.REGION && c[1] == 89 && c[3] == StageMap.cameraY + y) return c[6];
		}
		return -1;
	}
}
