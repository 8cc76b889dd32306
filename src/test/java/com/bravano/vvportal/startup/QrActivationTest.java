/*
 * Signs in against the test server, then passes QrCodeHandler a scan link whose activation code is
 * either known or unknown, and reads the worker's broadcast answer. A known code gives a success
 * broadcast carrying the parsed QR result and the fetched book; an unknown one gives a failure
 * carrying the server's status code as an int.
 */
package com.bravano.vvportal.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravano.vvportal.bookops.WithServer;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.QRResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A scanned QR code with an activation code: the member's activation request (72928), then the
 * book it names fetched and stored, and the QR worker's answer broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class QrActivationTest extends WithServer {
    /**
     * Every field is separated by '?', and each test appends its own activation code after the
     * final code=.
     */
    private static final String SCAN = "harbor://scan?itemid=1001?itemtype=1?itemidentifier=lighthouse-keeper"
            + "?compyid=7?compyidentifier=harbor?opentype=1?code=";

    @Before
    public void signIn() throws Exception {
        // The listeners are registered before login so that next() returns the login answer first
        // and the QR answers after it.
        listen("login_worker_success", "qr_worker_success", "qr_worker_fail");
        login("reader@example.com", "harbor123");
        // The sign-in must report 1 in key_worker_data before any QR test proceeds.
        assertEquals(1, next().getIntExtra("key_worker_data", 0));
    }

    @Test
    public void aCodeGrantsTheBookItsQrCodeNames() throws Exception {
        QrCodeHandler.dispatchQrEntity(QrCodeHandler.parseQrCode(SCAN + "LIGHT-7K2Q", 0));

        Intent answer = next();
        assertEquals("qr_worker_success", answer.getAction());
        QRResult qr = (QRResult) answer.getSerializableExtra("bundle_key_qr_entity");
        assertTrue(qr.resultValid);
        // The result item's id is not the book's itemId 1001 taken from the link; both are
        // checked.
        assertEquals(101001, qr.resultItem.id);
        assertEquals(1001, qr.resultItem.itemId);
        BookItem book = (BookItem) answer.getSerializableExtra("bundle_key_qr_data");
        assertEquals("The Lighthouse Keeper", book.itemTitle);
    }

    @Test
    public void anUnknownCodeFailsWithTheServersStatus() throws Exception {
        QrCodeHandler.dispatchQrEntity(QrCodeHandler.parseQrCode(SCAN + "NO-SUCH-CODE", 0));

        Intent answer = next();
        assertEquals("qr_worker_fail", answer.getAction());
        // On failure the same data key carries an int status instead of a book.
        assertEquals(4006, answer.getIntExtra("bundle_key_qr_data", 0));
    }
}
