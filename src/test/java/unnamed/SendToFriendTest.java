package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Send to a friend opens the app's own code through the platform and ends the app.
 */
public class SendToFriendTest {

    @Test
    public void sendToFriendOpensItsCode() throws Exception {
        Phone.startAccepted(null);
        Phone.command("Send to a friend");
        assertTrue(Phone.lastOpened().contains("?c=" + ResultUrlBuilder.toHex(Phone.screen().friendUrl) + "&m=0&"));
        assertTrue(Phone.ended());
    }
}
