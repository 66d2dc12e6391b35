package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Online help opens the help code through the platform and ends the app.
 */
public class OnlineHelpTest {

    @Test
    public void onlineHelpOpensItsCode() throws Exception {
        Phone.startAccepted(null);
        Phone.command("Help");
        Phone.waitFor(HelpForm.class);
        Phone.command("Online");
        assertTrue(Phone.lastOpened().contains("?c=" + ResultUrlBuilder.toHex(Phone.screen().helpUrl) + "&m=0&"));
        assertTrue(Phone.ended());
    }
}
