/*
 * JUnit tests that drive the game through the base class's helpers (play, frames, key, moveTo) and
 * check the rules the jobs rest on: saving and the startup read, tile queries, the player's
 * overlap box, trap zones, step loading and damage. The tests share static game state such as
 * GameWorld.levelId and GameWorld.random, so each test sets the values it needs before asserting.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends GameTestBase
{
	@Test
	public void save_roundTripEmptyStoreAndTheStartupRead() throws Exception
	{
		// With the record deleted and the flag cleared, loadGame must report false and leave
		// hasSave false.
		canvas.deleteSave();
		canvas.hasSave = false;
		assertFalse("empty store", canvas.loadGame());
		assertFalse(canvas.hasSave);
		GameWorld.levelId = 4;
		canvas.game.exitDir = 2;
		canvas.saveGame();
		RecordStore store = RecordStore.openRecordStore("shuihu", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		// Zeroing the fields means 4 and 2 can only come back from the stored record, read within
		// three frames of state 20.
		GameWorld.levelId = 0;
		canvas.game.exitDir = 0;
		canvas.hasSave = false;
		GameCanvas.changeState((byte) 20);
		frames(3);
		assertTrue(canvas.hasSave);
		assertEquals(4, GameWorld.levelId);
		assertEquals(2, canvas.game.exitDir);
	}

	@Test
	public void tiles_groundStopsFallsWalksAndRisesEmptyAndOutsideDoNot()
	{
		StageMap map = play(1, 0).playfield;
		assertTrue(map.isFloorAt(8, 310));
		assertFalse(map.isPassableSidewaysAt(8, 310));
		assertFalse(map.isPassableUpwardAt(8, 310));
		// At y 200 above the same column the tile is empty, so every query flips.
		assertFalse(map.isFloorAt(8, 200));
		assertTrue(map.isPassableSidewaysAt(8, 200));
		assertTrue(map.isPassableUpwardAt(8, 200));
		assertTrue("outside", map.isPassableSidewaysAt(-8, 310));
		assertFalse(map.isSolidZeroAt(8, 310));
		// Once the map is released, floor checks fail and sideways checks pass, as outside the
		// map.
		map.releaseMap();
		assertFalse("no map", map.isFloorAt(8, 310));
		assertTrue(map.isPassableSidewaysAt(8, 310));
	}

	@Test
	public void overlap_aBoxFromThePlayersFeet20Up()
	{
		GameWorld w = play(1, 0);
		moveTo(100, 300);
		// With the feet at (100, 300), the 4-high box at y 290 hits, the one at y 280 and the one
		// reaching down from 310 miss, and x 124 only touches the right edge.
		assertTrue(w.overlapsPlayer(110, 290, 4, 4));
		assertTrue(w.overlapsPlayer(90, 310, 11, 11));
		assertFalse("touching the right edge", w.overlapsPlayer(124, 290, 4, 4));
		assertFalse("below the feet", w.overlapsPlayer(110, 310, 4, 10));
		assertFalse("20 above", w.overlapsPlayer(110, 280, 4, 4));
	}

	@Test
	public void trapZone_aWaveEnemyThrownOutOfTheViewWalksBack()
	{
		GameWorld w = enterLevel0TrapZone();
		Enemy thrown = w.enemies[0];
		thrown.setState((byte) 23);
		frames(7);
		// Seven frames in state 23 carry the enemy from 1648 to 1604.
		assertEquals("thrown 44 px left", 1648 - 44, thrown.posX);
		// The player's blows beat each enemy that comes into the held view.
		for (int i = 0; i < 1000 && w.trapActive; i++)
		{
			// Health is topped up each frame so the player survives until the zone clears, with
			// the loop capped at 1000 frames.
			player().health = 60;
			for (int k = 0; k < 2; k++)
			{
				Enemy e = w.enemies[k];
				// Only enemies not already down (3 or 23), whose right edge has passed the
				// camera's left edge and who stand at y 288, are beaten.
				if (e.state != 3 && e.state != 23 && e.posX + e.width > StageMap.cameraX && e.posY == 288)
				{
					e.health = 0;
					e.setState((byte) 23);
				}
			}
			frame();
		}
		assertFalse("cleared", w.trapActive);
	}

	@Test
	public void stepLoader_clearsThenEnemiesPlayerAndMapInOrder()
	{
		GameWorld w = play(1, 0);
		GameWorld.levelId = 3;
		w.loadStep = 0;
		Enemy[] enemies = w.enemies;
		Player player = w.players[0];
		int step = 0;
		while (!w.stepLoader()) {
			step++;
			// Trigger zones appear after step 15, enemies are replaced after 25, the player after
			// 30 and the map after 35; step 41 returns true.
			assertEquals(step <= 25, w.enemies == enemies);
			assertEquals(step <= 30, w.players[0] == player);
			assertEquals(step <= 35, StageMap.mapSize[0] == 30);
			assertEquals(step <= 15, w.triggerZones == null);
		}
		assertEquals(40, step);
		assertTrue(w.stepLoader());
		assertEquals(8, w.enemies.length);
		assertEquals(232, w.players[0].posX);
		w.loadStep = 0;
	}

	@Test
	public void damage_hitsKnockdownsInvulnerabilityAndGettingUp()
	{
		GameWorld w = play(1, 0);
		clearEnemies();
		// Fixed seeds make the hit outcome repeatable: seed 0 gives a plain hit (tag 2), seed 4 a
		// knockdown.
		GameWorld.random = new Random(0);
		w.hurtPlayer(5);
		assertEquals(55, player().health);
		assertEquals(20, player().invulnTimer);
		assertEquals(5, GameWorld.shakeTimer);
		assertEquals(2, player().tag);
		w.hurtPlayer(5);
		assertEquals("invulnerable", 55, player().health);
		frames(30);
		assertEquals(0, player().tag);
		w.eventActive = true;
		w.hurtPlayer(5);
		assertEquals("not during an event", 55, player().health);
		w.eventActive = false;
		GameWorld.random = new Random(4);
		w.hurtPlayer(5);
		assertEquals("knocked down", 23, player().tag);
		String tags = "";
		// Each change of tag is logged once, tracing knockdown, the two getting-up tags and back
		// to 0.
		for (int i = 0; i < 60; i++, frame()) if (!tags.endsWith(player().tag + ",")) tags += player().tag + ",";
		assertEquals("23,24,25,0,", tags);
		Enemy e = w.enemies[1];
		e.loadConfig(new short[] { 160, 304, 1, 0, 1, 160, 304, 1, 2, 48 });
		moveTo(130, 304);
		player().facingLeft = false;
		// A long invulnerability keeps the enemy from interrupting the player's strike.
		player().invulnTimer = 100;
		w.lockInput = false;
		// Pressing '2' jumps and key -5 in the air starts the air strike, tag 19.
		key('2');
		frames(4);
		key(-5);
		frames(3);
		assertEquals("a strike in the air always knocks down", 23, e.state);
		assertEquals(40, e.health);
		tags = "";
		for (int i = 0; i < 60; i++, frame()) if (!tags.endsWith(e.state + ",")) tags += e.state + ",";
		assertTrue(tags, tags.startsWith("23,24,25,"));
	}

	@Test
	public void airStrike_aHitDuringItLeavesLaterJumpsTheirHeight()
	{
		GameWorld w = play(1, 0);
		clearEnemies();
		Player p = player();
		moveTo(100, 304);
		key('2');
		frames(3);
		key(-5);
		assertEquals(19, p.tag);
		frame();
		// The hit lands one frame into the air strike.
		w.hurtPlayer(5);
		frames(60);
		assertEquals(0, p.tag);
		key('2');
		int top = 304;
		for (int i = 0; i < 40; i++, frame()) top = Math.min(top, p.posY);
		// A later jump still peaks 75 px above the ground at 304.
		assertEquals("a plain jump", 304 - 75, top);
		assertEquals(0, p.tag);
	}
}
