/*
 * Handles scanned QR codes. Layout helpers size and centre the scan window, and parseQrCode turns
 * code text into a QRResult. startQrLoad or dispatchQrEntity then move that result through lookup
 * and storage. Outcomes are broadcast as qr_worker_success or qr_worker_fail, with the entity and
 * a payload in extras. The failures sent here carry a null entity and Integer.MIN_VALUE. Database
 * work runs on the application executor, with both connection managers closed in finally.
 */
package com.bravano.vvportal.startup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.QRResult;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.bookops.DataWorker;
import com.bravano.vvportal.bookops.WorkerResultBroadcaster;
import com.bravano.vvportal.util.BroadcastSender;

import java.io.Serializable;
import java.sql.SQLException;

public final class QrCodeHandler {
    /**
     * Keeps the resource scan height when it fits the space left after the bottom bar, title bar
     * and three hint margins. Otherwise it uses half the height on tablets or 38% on phones. E.g.
     * height 1000, bottom 200, title 100, margin 20 leaves 640; a scan height of 700 does not fit,
     * so a phone gets 380.
     */
    public static int scanHeight (int height) {
        Resources rs = VVPApplication.instance.getResources();
        int titleBarHeight = rs.getDimensionPixelSize(R.dimen.title_bar_height);
        int scanHeight = rs.getDimensionPixelSize(R.dimen.scan_h);
        int scanBotHeight = rs.getDimensionPixelSize(R.dimen.scan_bot_h);
        int scanHintMargin = rs.getDimensionPixelSize(R.dimen.scan_hint_margin);

        boolean isPad = rs.getBoolean(R.bool.is_pad);
        int scanCenterHeight = height - scanBotHeight - titleBarHeight - 3 * scanHintMargin;

        if (scanCenterHeight < scanHeight) {
            int newScanCenterHeight;
            if (isPad) {
                newScanCenterHeight = (int) (height / 2f);
            } else {
                newScanCenterHeight = (int) (height * 0.38f);
            }

            return newScanCenterHeight;
        }

        return scanHeight;
    }

    /**
     * Integer division truncates; e.g. measure 101 and center 50 give 25.
     */
    public static int centerOffset (int measure, int center) {
        return (measure - center) / 2;
    }

    /**
     * Centres within the space left after both margins, then shifts by offsetMargin; e.g. (500,
     * 200, 40, 60) gives 200 / 2 + 60 = 160.
     */
    public static int centerOffsetWithMargin(int measure, int center, int margin, int offsetMargin) {
        return (measure - center - margin - offsetMargin) / 2 + offsetMargin;
    }

    public static Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static QRResult parseQrCode(String raw, int openType) {
        QRResult qrResult = null;

        String[] ss = raw.split("//");

        if (ss.length == 2) {
            qrResult = new QRResult(openType);
            String str = ss[1];
            String[] params = str.split("\\?");
            int L = params.length;
            if (L > 0) {
                for (String s : params) {
                    parseQrParam(qrResult, s);
                }
            }
        }
        return qrResult;
    }

    /**
     * Prefixes are tested in order and unknown pieces are ignored. A bad number is logged and
     * leaves only that field unchanged, because each piece is parsed separately.
     */
    private static void parseQrParam(QRResult qrResult, String str) {
        try {
            if (str.startsWith("itemid=")) {
                qrResult.itemId = Integer.parseInt(getParamValue(str));
            }
            else if (str.startsWith("itemtype=")) {
                qrResult.itemType = AppStateChecks.normalizeType(Integer.parseInt(getParamValue(str)));
            }
            else if (str.startsWith("itemidentifier=")) {
                qrResult.itemIdentifier = getParamValue(str);
            }
            else if (str.startsWith("compyid=")) {
                qrResult.companyId = Integer.parseInt(getParamValue(str));
            }
            else if (str.startsWith("compyidentifier=")) {
                qrResult.companyIdentifier = getParamValue(str);
            }
            else if (str.startsWith("opentype=")) {
                qrResult.openType = Integer.parseInt(getParamValue(str));
            }
            else if (str.startsWith("code=")) {
                qrResult.resultText = getParamValue(str);
            }
            else if (str.startsWith("lessonid=")) {
                qrResult.resultKind = Integer.parseInt(getParamValue(str));
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Keeps the text after the first "=", so "code=a=b" yields "a=b".
     */
    private static String getParamValue(String str) {
        return str.substring(str.indexOf("=") + 1);
    }

    /**
     * openType 3 and 4 skip the login requirement. Processing runs when no login is needed or
     * existsOrRecover returns true. Otherwise failIfNotLoggedIn sends failure only when offline or
     * without a user, and sends nothing in any other case.
     */
    public static void startQrLoad(final QRResult qrResult, boolean hasResult) {
        qrResult.hasResult = hasResult;
        final boolean needLogin = qrResult.openType != 3
                && qrResult.openType != 4;
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection conn = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();

                try {
                    boolean isZip = DataWorker.existsOrRecover(conn, qrResult.itemId, qrResult.itemType,
                            qrResult.companyId, qrResult.companyIdentifier, qrResult.itemIdentifier,
                            qrResult, true);

                    if (!needLogin || isZip) {
                        processQrEntity(conn, conn2, qrResult);
                    } else {
                        failIfNotLoggedIn();
                    }
                } catch (Exception e) {
                    sendQrFail(null, Integer.MIN_VALUE);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    static void failIfNotLoggedIn() {
        ensureLogin();
    }

    /**
     * Only itemType 1 loads a book, and that book, or null, is the success payload. With hasResult
     * set, a history row is saved. A series (type 2) supplies thumb and title; other types take
     * state, tag, cover and title from the book, defaulting to -1 and empty strings. Only
     * SQLException is caught here.
     */
    public static void processQrEntity(DbConnection conn, DbConnection2 conn2, QRResult qrResult) {
        try {
            BookItem book = null;
            if (qrResult.itemType == 1) {
                book = LocalDataRepository.getInstance().loadBookWithAll(conn, conn2, qrResult.itemId);
            }

            if (qrResult.hasResult) {
                String thumb = "";
                String cover = "";
                String subTitle = "";

                int state = -1;
                if (qrResult.itemType == 2) {
                    Series s = LocalDataRepository.getInstance().loadSeries(conn, conn2, qrResult.itemId, true, true, null, false, 0);
                    if (s != null) {
                        thumb = s.thumb;
                        subTitle = s.itemTitle;
                    }
                } else {
                    state = book != null ? book.downloadState : -1;
                    thumb = book != null ? book.tag : "";
                    cover = book != null ? book.coverUrl : "";
                    subTitle = book != null ? book.itemTitle : "";
                }
                BookDao.getInstance().saveQrBook(conn, qrResult, state, cover, thumb, subTitle, "");
                PayHelper.syncPurchases(qrResult.rawCode);
            }
            sendQrSuccess(qrResult, book);
        } catch (SQLException e) {
            ErrorLogger.log(e);
            sendQrFail(null, Integer.MIN_VALUE);
        }
    }

    /**
     * With a user and non-empty code text, resolution goes to WorkerResultBroadcaster with the
     * user's appId. Otherwise local loading starts with hasResult false.
     */
    public static void dispatchQrEntity(QRResult qrResult) {
        if (VVPApplication.instance.user != null && !TextUtils.isEmpty(qrResult.resultText)) {
            WorkerResultBroadcaster.runLoadQRIdRequest(
                qrResult.resultText, VVPApplication.instance.user.appId,
                qrResult.itemId, qrResult.itemType, qrResult.companyId,
                qrResult.companyIdentifier, qrResult.itemIdentifier, qrResult
            );
        } else {
            startQrLoad(qrResult, false);
        }
    }

    private static void ensureLogin() {
        if (!ServerApi.isNetworkConnected() || VVPApplication.instance.user == null) {
            sendQrFail(null, Integer.MIN_VALUE);
        }
    }

    /**
     * failMsgRes travels under the same data key that carries the success payload.
     */
    public static void sendQrFail(QRResult qrResult, int failMsgRes) {
        Intent intent = new Intent("qr_worker_fail");
        intent.putExtra("bundle_key_qr_entity", qrResult);
        intent.putExtra("bundle_key_qr_data", failMsgRes);
        BroadcastSender.sendBroadcast(intent);
    }

    private static void sendQrSuccess(QRResult qrResult, Serializable data) {
        Intent intent = new Intent("qr_worker_success");
        intent.putExtra("bundle_key_qr_entity", qrResult);
        intent.putExtra("bundle_key_qr_data", data);
        BroadcastSender.sendBroadcast(intent);
    }
}
