import static org.junit.Assert.*;

import org.junit.Test;

public class KnockoutTest
{
    @Test
    public void exhaustedEnemyCountedOutThenNextEnemy() throws Exception
    {
	// With rechargeChance at -1, an exhausted enemy is counted out after one kick, and the game
	// then saves stage 1 in the record's third byte and loads the next enemy.
	GameDriver.toFight(false);
	GameDriver.calm();
	GameDriver.set("rechargeChance", -1);
	GameDriver.set("stamina", 5);
	GameDriver.press(GameDriver.LEFT);
	GameDriver.awaitState(1, 11, 2000);
	GameDriver.awaitState(1, 16, 15000);
	GameDriver.awaitState(0, 6, 5000);
	assertEquals((byte) 1, GameDriver.get("stageIndex"));
	assertEquals(1, GameDriver.saved()[2]);
	GameDriver.awaitState(0, 5, 5000);
	assertEquals("Coach", GameDriver.get("enemyName"));
    }
}
