/*
 * The application state goes 1, 2, then 7, that is logo, loading and sound prompt, each within a
 * longer timeout.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logoThenLoadingThenSoundPrompt() throws Exception
    {
	GameDriver.start(null);
	GameDriver.awaitState(0, 1, 3000);
	GameDriver.awaitState(0, 2, 4000);
	GameDriver.awaitState(0, 7, 8000);
    }
}
