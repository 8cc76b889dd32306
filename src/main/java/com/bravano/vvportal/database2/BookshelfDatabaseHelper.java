/*
 * Builds and migrates the local SQLite file bookshelf.db at schema version 10 through
 * SQLiteOpenHelper. A new file goes through onCreate, which runs createAllTables to create every
 * table and index in its latest layout and then seeds api_request rows. An existing file goes
 * through onUpgrade, which starts at the case matching its stored version and falls through each
 * later case, adding columns, tables and indexes step by step toward the layout onCreate produces.
 * Several create helpers are shared by both paths, so a column change has to appear both in a
 * create method and as an upgrade step. The company and app identity columns get per-install
 * defaults only on the upgrade path, read through AppIdentityProvider before any ALTER runs.
 */
package com.bravano.vvportal.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.bravano.vvportal.database.AppIdentityProvider;
import com.bravano.vvportal.db.schema.SeriesChannelNameSchema;

/**
 * Holds no fields of its own; all state lives in the database handle that SQLiteOpenHelper passes
 * to each method, and every helper below only issues SQL against that handle.
 */
public class BookshelfDatabaseHelper extends SQLiteOpenHelper {

    public BookshelfDatabaseHelper(Context c) {
        // A null cursor factory keeps the default cursors. Raising the 10 is what makes
        // SQLiteOpenHelper call onUpgrade for existing files, passing the stored number as
        // oldVersion.
        super(c, "bookshelf.db", null, 10);
    }

    /**
     * Used only on the new-file path, so each table gets its final layout here and none of the
     * ALTER steps in onUpgrade apply. The web_url and news_praise helpers chosen are the variants
     * whose indexes carry the newer names, matching what case 5 of onUpgrade leaves behind. Apart
     * from the series channel api time table, every statement is a plain CREATE, so running this
     * twice on one file would throw.
     */
    private void createAllTables(SQLiteDatabase db) {
        createApiRequestTable(db);
        createDeviceTable(db);
        createAppTable(db);
        createChannelTable(db);
        createChannelCoverTable(db);
        createSeriesTable(db);
        createBookTable(db);
        createClientSettingTable(db);
        createMessageTable(db);
        createSearchRecordTable(db);
        createMemberTable(db);
        createBookShelfTable(db);
        createSearchTable(db);
        createReadRecordTable(db);
        createAlipayTable(db);
        createBuyRecordTable(db);
        createServiceTable(db);
        createWebUrlTableWithTime(db);
        createNewsPraiseTableV1(db);
        // The IF NOT EXISTS variant, the same one upgradeCompanyAndAppColumns calls.
        createSeriesChannelApiTimeTable(db);
        createCategoryNewTable(db);
        createCategoryChildNewTable(db);
        createPeriodGoodsTable(db);
        // Also called from upgradeCompanyAndAppColumns. There it is followed by
        // SeriesChannelNameSchema.initDatabase, which onCreate does not call.
        SeriesChannelNameSchema.createSeriesChannelNameTable(db);
    }

    /**
     * Seeds one api_request row for each api_id from 0 to 9, each with api_interval_time 3600000,
     * while local_time keeps its default of 0. Because api_id is the primary key, inserting an id
     * a second time adds no row.
     */
    private void insertDefaultApiRequests(SQLiteDatabase db) {
        insertApiRequest(db, 8, 3600000);
        insertApiRequest(db, 0, 3600000);
        insertApiRequest(db, 1, 3600000);
        insertApiRequest(db, 2, 3600000);
        insertApiRequest(db, 3, 3600000);
        insertApiRequest(db, 4, 3600000);
        insertApiRequest(db, 5, 3600000);
        insertApiRequest(db, 6, 3600000);
        insertApiRequest(db, 7, 3600000);
        insertApiRequest(db, 9, 3600000);
    }

    /**
     * SQLiteOpenHelper calls this only when bookshelf.db has no schema yet, and it runs inside the
     * helper's transaction. A failing statement therefore leaves no partly built schema, and no
     * version is recorded. createAllTables must come first, because the seed rows need the
     * api_request table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
        insertDefaultApiRequests(db);
    }

    /**
     * api_id is the only primary key among the tables this class creates. The other create methods
     * declare no key or uniqueness constraint, so their tables accept duplicate rows and any
     * de-duplication is up to whoever writes them.
     */
    private void createApiRequestTable(SQLiteDatabase db) {
        String sql_request = "CREATE TABLE api_request("
                + "api_id INTEGER DEFAULT 0 PRIMARY KEY,"
                + "api_interval_time INTEGER DEFAULT 0,"
                + "local_time INTEGER DEFAULT 0" + ")";
        db.execSQL(sql_request);
    }

    /**
     * Sets only api_id and api_interval_time, so local_time takes the column default of 0. On a
     * conflicting api_id, SQLiteDatabase.insert returns -1 rather than throwing, and that result
     * is not checked here.
     */
    private void insertApiRequest(SQLiteDatabase db, int api_id, int api_interval_time) {
        ContentValues values = new ContentValues();
        values.put("api_id", api_id);
        values.put("api_interval_time", api_interval_time);
        db.insert("api_request", null, values);
    }

    /**
     * No index or key. A writer that omits a column gets '' or 0.
     */
    private void createDeviceTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE device("
                + "device_token TEXT DEFAULT ''," + "device_create_time"
                + " INTEGER DEFAULT 0," + "send_check INTEGER DEFAULT 0" + ")";

        db.execSQL(sql);
    }

    /**
     * Same shape as device, with app_token in place of device_token.
     */
    private void createAppTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE app(" + "app_token"
                + " TEXT DEFAULT ''," + "app_create_time INTEGER DEFAULT 0,"
                + "send_check INTEGER DEFAULT 0" + ")";

        db.execSQL(sql);
    }

    /**
     * Includes every column that onUpgrade adds in cases 1, 3, 5 and 8, so a new file and a fully
     * upgraded one have the same column set. The column order differs, because ALTER TABLE
     * appends, so readers must look columns up by name. The four company and app columns default
     * to 0 and '' here, but on upgraded files they default to the values queried in
     * upgradeCompanyAndAppColumns.
     */
    private void createChannelTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE channel("

                + "channel_id INTEGER DEFAULT 0,"

                + "channel_company INTEGER DEFAULT 0,"

                + "channel_app_id INTEGER DEFAULT 0,"

                + "channel_app_identifier TEXT DEFAULT '',"

                + "channel_company_identifier TEXT DEFAULT '',"

                + "channel_name TEXT DEFAULT '',"

                + "channel_show_type INTEGER DEFAULT 0,"

                + "channel_show_in_client INTEGER DEFAULT 0,"

                + "channel_type INTEGER DEFAULT 0,"

                + "channel_order INTEGER DEFAULT 0,"

                + "channel_series_id TEXT DEFAULT '',"

                + "channel_location INTEGER DEFAULT 0,"

                + "channel_identifier TEXT DEFAULT '',"

                + "channel_page_line_count INTEGER DEFAULT 0,"

                + "channel_second_name TEXT DEFAULT '',"

                + "channel_inside_split INTEGER DEFAULT 0,"

                + "channel_top_split_phone INTEGER DEFAULT 0,"

                + "channel_top_split_pad INTEGER DEFAULT 0,"

                + "channel_top_split_pad_land INTEGER DEFAULT 0,"

                + "channel_inside_split_phone INTEGER DEFAULT 0,"

                + "channel_inside_split_pad INTEGER DEFAULT 0,"

                + "channel_inside_split_pad_land INTEGER DEFAULT 0,"

                + "view_count INTEGER DEFAULT 0,"

                + "view_count_status INTEGER DEFAULT 0,"

                + "channel_show_style INTEGER DEFAULT 0" + ")";

        db.execSQL(sql);

        // SQLite can use this index for lookups that constrain channel_location and for ordering
        // by channel_order within one location. A query filtering only on channel_id cannot use
        // it, because channel_id is its last column.
        String sql_index = "CREATE INDEX tbl_channel_l_o_ci ON "
                + "channel(" + "channel_location,"
                + "channel_order," + "channel_id" + ")";

        db.execSQL(sql_index);
    }

    /**
     * Nothing stops several cover rows from sharing one channel_id; cover_order is stored for
     * sorting them, and only channel_id is indexed.
     */
    private void createChannelCoverTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE channel_cover("
                + "channel_id INTEGER DEFAULT 0,"
                + "series_channel_cover TEXT DEFAULT '',"
                + "cover_order INTEGER DEFAULT 0" + ")";

        db.execSQL(sql);

        String sql_index = "CREATE INDEX tbl_channel_cover_channel_id ON "
                + "channel_cover(" + "channel_id" + ")";

        db.execSQL(sql_index);
    }

    /**
     * Already holds the columns that cases 2, 3, 7 and 8 add to older files: series_valid_period,
     * series_intro, series_page_id, series_short_name and series_app_id.
     */
    private void createSeriesTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE series("
                + "series_id INTEGER DEFAULT 0,"

                + "series_app_id INTEGER DEFAULT 0,"

                + "series_identifier TEXT DEFAULT '',"

                + "series_company_id INTEGER DEFAULT 0,"

                + "series_company_identifier TEXT DEFAULT '',"

                + "series_name TEXT DEFAULT '',"

                + "series_short_name TEXT DEFAULT '',"

                + "series_type INTEGER DEFAULT 0,"

                + "series_cover TEXT DEFAULT '',"

                + "series_book_id TEXT DEFAULT '',"

                + "series_sell_status INTEGER DEFAULT 0,"

                + "series_current_price REAL DEFAULT 0,"

                + "series_original_price REAL DEFAULT 0,"

                + "series_url TEXT DEFAULT '',"

                + "series_channel_cover TEXT DEFAULT '',"

                + "series_thumb TEXT DEFAULT '',"

                + "update_time INTEGER DEFAULT 0,"

                + "series_valid_period INTEGER DEFAULT 0,"

                + "series_intro TEXT DEFAULT '',"

                + "series_page_id INTEGER DEFAULT 0" + ")";

        db.execSQL(sql);

        String sql_index = "CREATE INDEX tbl_series_si ON "
                + "series(" + "series_id" + ")";

        db.execSQL(sql_index);

        // Split into its own method because case 6 of onUpgrade calls it to add the same index to
        // older files; editing it changes both paths.
        createSeriesPageIndex(db);
    }

    /**
     * A plain CREATE INDEX, so it throws on a file that already has tbl_series_pi.
     */
    private void createSeriesPageIndex(SQLiteDatabase db) {
        String sql_index = "CREATE INDEX tbl_series_pi ON "
                + "series(" + "series_page_id" + ")";

        db.execSQL(sql_index);
    }

    /**
     * Already holds the columns that cases 1, 2, 3 and 7 add to older files: book_trial_page,
     * book_type, book_valid_period, book_view_type and book_short_name.
     */
    private void createBookTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE book("

                + "book_id INTEGER DEFAULT 0,"

                + "book_identifier TEXT DEFAULT '',"

                + "book_company_id INTEGER DEFAULT 0,"

                + "book_company_identifier TEXT DEFAULT '',"

                + "book_page INTEGER DEFAULT 0,"

                + "book_name TEXT DEFAULT '',"

                + "book_short_name TEXT DEFAULT '',"

                + "book_author TEXT DEFAULT '',"

                + "book_copyright TEXT DEFAULT '',"

                + "book_open INTEGER DEFAULT 0,"

                + "book_charge INTEGER DEFAULT 0,"

                + "book_current_price REAL DEFAULT 0,"

                + "book_original_price REAL DEFAULT 0,"

                + "book_cover TEXT DEFAULT '',"

                + "book_intro TEXT DEFAULT '',"

                + "update_time INTEGER DEFAULT 0,"

                + "discount_start INTEGER DEFAULT 0,"

                + "discount_end INTEGER DEFAULT 0,"

                + "discount_price REAL DEFAULT 0,"

                + "book_trial_page INTEGER DEFAULT 0,"

                + "book_type INTEGER DEFAULT 0,"

                + "book_valid_period INTEGER DEFAULT 0,"

                + "book_view_type INTEGER DEFAULT 0" + ")";

        db.execSQL(sql);

        // This index serves filters on book_open, optionally together with book_id. It cannot
        // serve lookups on book_id alone, because book_id is not its first column;
        // tbl_book_book_id below covers those.
        String sql_index = "CREATE INDEX tbl_book_bo_bi ON book"
                + "(" + "book_open," + "book_id" + ")";

        db.execSQL(sql_index);

        // Separate because case 5 adds the same index to upgraded files.
        createBookIdIndex(db);
    }

    private void createBookIdIndex(SQLiteDatabase db) {
        String sql_index = "CREATE INDEX tbl_book_book_id ON "
                + "book(" + "book_id" + ")";

        db.execSQL(sql_index);
    }

    /**
     * message_period_goods_id is the column that case 6 adds for older files.
     */
    private void createMessageTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE message("
                + "member_id INTEGER DEFAULT 0,"

                + "member_type INTEGER DEFAULT 0,"

                + "message_read_status INTEGER DEFAULT 0,"

                + "message_content TEXT DEFAULT '',"

                + "message_title TEXT DEFAULT '',"

                + "message_id INTEGER DEFAULT 0,"

                + "message_time INTEGER DEFAULT 0,"

                + "accessory_type INTEGER DEFAULT 0,"

                + "message_period_goods_id INTEGER DEFAULT 0,"

                + "accessory_content TEXT DEFAULT '',"

                + "accessory_accessory TEXT DEFAULT ''" + ")";

        db.execSQL(sql);

        // Leads with message_id, so it helps lookups by message id. A filter on member_id or
        // message_read_status alone cannot use it.
        String sql_index = "CREATE INDEX tbl_msg_mem_id_msg_status_msg_id ON "
                + "message(" + "message_id,"
                + "message_read_status," + "member_id" + ")";

        db.execSQL(sql_index);
    }

    /**
     * speed_oss_url is already present here. Files upgraded from any version 1 to 9 get it through
     * addSpeedOssUrlColumn in case 9.
     */
    private void createClientSettingTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE client_setting("

                + "app_type INTEGER DEFAULT 0,"

                + "app_identifier TEXT DEFAULT '',"

                + "company_id INTEGER DEFAULT 0,"

                + "company_identifier TEXT DEFAULT '',"

                + "coin_name TEXT DEFAULT '',"

                + "speed_url TEXT DEFAULT '',"

                + "share_url TEXT DEFAULT '',"

                + "speed_oss_url TEXT DEFAULT ''" + ")";
        db.execSQL(sql);
    }

    private void createSearchRecordTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE search_record("
                + "member_id INTEGER DEFAULT 0,"

                + "search_word TEXT DEFAULT '',"

                + "search_time INTEGER DEFAULT 0" + ")";
        db.execSQL(sql);

        // Ordered (member_id, search_time), so one member's records can be read in time order
        // straight from the index.
        String sql_index = "CREATE INDEX tbl_search_record_mem_id_search_time ON "
                + "search_record(" + "member_id,"
                + "search_time" + ")";
        db.execSQL(sql_index);
    }

    /**
     * A single keyword column with no index or key, so the same keyword can be stored more than
     * once.
     */
    private void createSearchTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE search("
                + "search_keyword TEXT DEFAULT ''" + ")";
        db.execSQL(sql);
    }

    private void createMemberTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE member("
                + "member_id INTEGER DEFAULT 0,"

                + "member_type INTEGER DEFAULT 0,"

                + "member_gender INTEGER DEFAULT 0,"

                + "member_birthday INTEGER DEFAULT 0,"

                + "member_yue REAL DEFAULT 0,"

                + "member_identifier TEXT DEFAULT '',"

                + "member_login_token TEXT DEFAULT '',"

                + "member_nickname TEXT DEFAULT '',"

                + "member_account TEXT DEFAULT '',"

                + "member_mobile TEXT DEFAULT '',"

                + "member_mail TEXT DEFAULT '',"

                + "member_logo_url TEXT DEFAULT '',"

                + "member_province INTEGER DEFAULT 0,"

                + "member_login_status INTEGER DEFAULT 0,"

                + "member_login_time INTEGER DEFAULT 0" + ")";
        db.execSQL(sql);

        // Leads with member_type and member_login_status, which suits finding members of a type by
        // login state; member_id comes last.
        String sql_index = "CREATE INDEX tbl_member_t_ls_mi ON "
                + "member(" + "member_type,"
                + "member_login_status," + "member_id" + ")";
        db.execSQL(sql_index);
    }

    private void createBookShelfTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE book_shelf("
                + "member_id INTEGER DEFAULT 0,"

                + "id INTEGER DEFAULT 0,"

                + "type INTEGER DEFAULT 0,"

                + "item_add_book_count INTEGER DEFAULT 0,"

                + "add_time INTEGER DEFAULT 0,"

                + "order_no INTEGER DEFAULT 0" + ")";
        db.execSQL(sql);

        // Covers id, member_id and add_time. type, item_add_book_count and order_no are stored per
        // row but are not in the index.
        String sql_index = "CREATE INDEX tbl_bs_id_mem_id_type_add_time ON "
                + "book_shelf(" + "id,"
                + "member_id," + "add_time" + ")";
        db.execSQL(sql_index);
    }

    private void createReadRecordTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE read_record("
                + "member_id INTEGER DEFAULT 0,"

                + "book_id INTEGER DEFAULT 0,"

                + "last_page_no INTEGER DEFAULT 0,"

                + "last_read_time INTEGER DEFAULT 0" + ")";
        db.execSQL(sql);

        // Leads with book_id, so per-book lookups can use it, narrowed by member_id and then by
        // last_read_time.
        String sql_index = "CREATE INDEX tbl_read_rec_id_mem_id_time ON "
                + "read_record(" + "book_id,"
                + "member_id," + "last_read_time" + ")";
        db.execSQL(sql_index);
    }

    /**
     * order_no is TEXT here, unlike the INTEGER order_no in book_shelf. pay_order_period_goods_id
     * and pay_method are the columns that case 6 adds for older files.
     */
    private void createAlipayTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE alipay("
                + "id INTEGER DEFAULT 0,"

                + "type INTEGER DEFAULT 0,"

                + "company_id INTEGER DEFAULT 0,"

                + "company_identifier TEXT DEFAULT '',"

                + "identifier TEXT DEFAULT '',"

                + "member_id INTEGER DEFAULT 0,"

                + "pay_status INTEGER DEFAULT 0,"

                + "price REAL DEFAULT 0,"

                + "order_no TEXT DEFAULT '',"

                + "time INTEGER DEFAULT 0,"

                + "pay_order_period_goods_id INTEGER DEFAULT 0,"

                + "pay_method INTEGER DEFAULT 0,"

                + "name TEXT DEFAULT ''" + ")";

        db.execSQL(sql);

        // Leads with pay_status, so lookups by order_no, type or member_id can use it only when
        // pay_status is also constrained.
        String sql_index = "CREATE INDEX tbl_alipay_status_order_type_mem_id ON "
                + "alipay(" + "pay_status,"
                + "order_no,"
                + "type," + "member_id" + ")";

        db.execSQL(sql_index);
    }

    /**
     * In older files, goods_type, valid_period, expiration_time, buy_record_period_goods_id and
     * start_time arrive through cases 1, 2 and 6.
     */
    private void createBuyRecordTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE buy_record("
                + "id INTEGER DEFAULT 0,"

                + "type INTEGER DEFAULT 0,"

                + "company_id INTEGER DEFAULT 0,"

                + "company_identifier TEXT DEFAULT '',"

                + "identifier TEXT DEFAULT '',"

                + "member_id INTEGER DEFAULT 0,"

                + "price REAL DEFAULT 0,"

                + "name TEXT DEFAULT '',"

                + "author TEXT DEFAULT '',"

                + "cover TEXT DEFAULT '',"

                + "category_name TEXT DEFAULT '',"

                + "buy_company_id INTEGER DEFAULT 0,"

                + "goods_type INTEGER DEFAULT 0,"

                + "valid_period INTEGER DEFAULT 0,"

                + "buy_record_period_goods_id INTEGER DEFAULT 0,"

                + "time INTEGER DEFAULT 0,"

                + "expiration_time INTEGER DEFAULT 0,"

                + "start_time INTEGER DEFAULT 0" + ")";

        db.execSQL(sql);

        String sql_index = "CREATE INDEX tbl_buy_record_i_t_mi_bci ON "
                + "buy_record(" + "id,"
                + "type," + "member_id,"
                + "buy_company_id" + ")";

        db.execSQL(sql_index);
    }

    /**
     * service_type is the column that case 1 adds for older files.
     */
    private void createServiceTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE service("
                + "service_id INTEGER DEFAULT 0,"

                + "service_member_id INTEGER DEFAULT 0,"

                + "service_title TEXT DEFAULT '',"

                + "service_date INTEGER DEFAULT 0,"

                + "service_content TEXT DEFAULT '',"

                + "service_url TEXT DEFAULT '',"

                + "service_read_type INTEGER DEFAULT 0,"

                + "service_type INTEGER DEFAULT 0" + ")";

        db.execSQL(sql);

        String sql_index = "CREATE INDEX tbl_service_id_mi ON "
                + "service(" + "service_id,"
                + "service_member_id" + ")";

        db.execSQL(sql_index);
    }

    /**
     * Older web_url layout, reached only through createWebUrlAndNewsPraise in case 4. Case 5 then
     * appends the twelve time and display columns that createWebUrlTableWithTime has from the
     * start, and replaces this tbl_web_url index with tbl_web_url_id_ty_or_st_si on the same five
     * columns.
     */
    private void createWebUrlTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE web_url("
                + "id INTEGER DEFAULT 0,"

                + "series_id INTEGER DEFAULT 0,"

                + "title TEXT DEFAULT '',"

                + "summary TEXT DEFAULT '',"

                + "web_order INTEGER DEFAULT 0,"

                + "service_type INTEGER DEFAULT 0,"

                + "service_id INTEGER DEFAULT 0,"

                + "type INTEGER DEFAULT 0,"

                + "item_type INTEGER DEFAULT 0,"

                + "extend INTEGER DEFAULT 0,"

                + "up_count INTEGER DEFAULT 0,"

                + "url TEXT DEFAULT '',"

                + "web_from TEXT DEFAULT '',"

                + "image_url TEXT DEFAULT ''" + ")";
        db.execSQL(sql);

        String sql_index_web_url = "CREATE INDEX tbl_web_url ON "
                + "web_url(" + "id,"
                + "web_order,"
                + "series_id,"
                + "service_id,"
                + "service_type" + ")";
        db.execSQL(sql_index_web_url);
    }

    /**
     * Layout used by onCreate. Its column list is the older layout followed, in the same order, by
     * the twelve columns that case 5 appends. New files and files upgraded from version 4 or below
     * therefore line up even by position.
     */
    private void createWebUrlTableWithTime(SQLiteDatabase db) {
        String sql = "CREATE TABLE web_url("
                + "id INTEGER DEFAULT 0,"

                + "series_id INTEGER DEFAULT 0,"

                + "title TEXT DEFAULT '',"

                + "summary TEXT DEFAULT '',"

                + "web_order INTEGER DEFAULT 0,"

                + "service_type INTEGER DEFAULT 0,"

                + "service_id INTEGER DEFAULT 0,"

                + "type INTEGER DEFAULT 0,"

                + "item_type INTEGER DEFAULT 0,"

                + "extend INTEGER DEFAULT 0,"

                + "up_count INTEGER DEFAULT 0,"

                + "url TEXT DEFAULT '',"

                + "web_from TEXT DEFAULT '',"

                + "image_url TEXT DEFAULT '',"

                + "start_time INTEGER DEFAULT 0,"

                + "start_time_str TEXT DEFAULT '',"

                + "end_time INTEGER DEFAULT 0,"

                + "end_time_str TEXT DEFAULT '',"

                + "show_title INTEGER DEFAULT 0,"

                + "show_praise INTEGER DEFAULT 0,"

                + "show_comment INTEGER DEFAULT 0,"

                + "show_share INTEGER DEFAULT 0,"

                + "image_position INTEGER DEFAULT 0,"

                + "comment_count INTEGER DEFAULT 0,"

                + "share_count INTEGER DEFAULT 0,"

                + "journal_img_url TEXT DEFAULT ''" + ")";

        db.execSQL(sql);

        createWebUrlIndex(db);
    }

    /**
     * Called from createWebUrlTableWithTime and from case 5. In case 5 it runs right after the old
     * tbl_web_url index on the same columns is dropped, so the table never carries both.
     */
    private void createWebUrlIndex(SQLiteDatabase db) {
        String sql_index_web_url = "CREATE INDEX tbl_web_url_id_ty_or_st_si ON "
                + "web_url(" + "id,"
                + "web_order,"
                + "series_id,"
                + "service_id,"
                + "service_type" + ")";
        db.execSQL(sql_index_web_url);
    }

    /**
     * Same columns as createNewsPraiseTable; only the index name differs, and this is the variant
     * onCreate uses.
     */
    private void createNewsPraiseTableV1(SQLiteDatabase db) {
        String sql_praise = "CREATE TABLE news_praise("
                + "user_id INTEGER DEFAULT 0,"

                + "service_id INTEGER DEFAULT 0,"

                + "service_type INTEGER DEFAULT 0" + ")";
        db.execSQL(sql_praise);

        createNewsPraiseIndex(db);
    }

    /**
     * Used only from case 4 through createWebUrlAndNewsPraise. Case 5 drops its tbl_news_praise
     * index and replaces it through createNewsPraiseIndex.
     */
    private void createNewsPraiseTable(SQLiteDatabase db) {
        String sql_praise = "CREATE TABLE news_praise("
                + "user_id INTEGER DEFAULT 0,"

                + "service_id INTEGER DEFAULT 0,"

                + "service_type INTEGER DEFAULT 0" + ")";
        db.execSQL(sql_praise);

        String sql_index_praise = "CREATE INDEX tbl_news_praise ON "
                + "news_praise(" + "service_id,"
                + "service_type,"
                + "user_id" +
                ")";
        db.execSQL(sql_index_praise);
    }

    /**
     * Leads with service_id and service_type, so lookups for one item can use it, with user_id
     * narrowing to one user.
     */
    private void createNewsPraiseIndex(SQLiteDatabase db) {
        String sql_index_praise = "CREATE INDEX tbl_news_praise_si_st_ui ON "
                + "news_praise(" + "service_id,"
                + "service_type,"
                + "user_id" +
                ")";
        db.execSQL(sql_index_praise);
    }

    /**
     * Creates both tables in their older layout. Since case 5 always follows case 4, they are
     * brought to the current layout in the same upgrade.
     */
    private void createWebUrlAndNewsPraise(SQLiteDatabase db) {
        createWebUrlTable(db);
        createNewsPraiseTable(db);
    }

    /**
     * Unlike createSeriesChannelApiTimeTable, this has no IF NOT EXISTS, so the call in case 5
     * throws if series_channel_api_time_new is already there.
     */
    private void createSeriesChannelApiTimeTableNew(SQLiteDatabase db) {
        String sql = "CREATE TABLE series_channel_api_time_new("
                + "page_id INTEGER DEFAULT 0,"

                + "target_app_id INTEGER DEFAULT 0,"

                + "time INTEGER DEFAULT 0" + ")";
        db.execSQL(sql);
    }

    /**
     * Because of IF NOT EXISTS, running this when the table exists does nothing, which lets
     * onCreate and upgradeCompanyAndAppColumns both call it.
     */
    private void createSeriesChannelApiTimeTable(SQLiteDatabase db) {
        // 从版本 5 升级时该表已在 case 5 中创建
        String sql = "CREATE TABLE IF NOT EXISTS series_channel_api_time_new("
                + "page_id INTEGER DEFAULT 0,"

                + "target_app_id INTEGER DEFAULT 0,"

                + "time INTEGER DEFAULT 0" + ")";
        db.execSQL(sql);
    }

    /**
     * Both onCreate and case 5 create this table in its final form, company and app columns
     * included. That is why case 8 must not add those columns again on files that passed through
     * case 5.
     */
    private void createCategoryNewTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE category_new("

                + "category_id INTEGER DEFAULT 0,"

                + "category_company_id INTEGER DEFAULT 0,"

                + "category_company_identifier TEXT DEFAULT '',"

                + "category_app_id INTEGER DEFAULT 0,"

                + "category_app_identifier TEXT DEFAULT '',"

                + "category_channel_id INTEGER DEFAULT 0,"

                + "category_name TEXT DEFAULT '',"

                + "category_book_count INTEGER DEFAULT 0,"

                + "category_open_book_count INTEGER DEFAULT 0,"

                + "category_order INTEGER DEFAULT 0,"

                + "category_cover_url TEXT DEFAULT ''" + ")";

        db.execSQL(sql);

        // Leads with category_id, then category_channel_id and category_order.
        String sql_index = "CREATE INDEX tbl_category_new_id_ci_or ON "
                + "category_new(" + "category_id,"
                + "category_channel_id,"
                + "category_order" + ")";
        db.execSQL(sql_index);
    }

    /**
     * Follows the same rule as category_new: onCreate and case 5 both call it, and it already
     * carries the four category_child company and app columns.
     */
    private void createCategoryChildNewTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE category_child_new("

                + "category_child_id INTEGER DEFAULT 0,"

                + "category_child_app_id INTEGER DEFAULT 0,"

                + "category_child_app_identifier TEXT DEFAULT '',"

                + "category_child_company_id INTEGER DEFAULT 0,"

                + "category_child_company_identifier TEXT DEFAULT '',"

                + "category_channel_id INTEGER DEFAULT 0,"

                + "category_parent_id INTEGER DEFAULT 0,"

                + "category_name TEXT DEFAULT '',"

                + "category_book_count INTEGER DEFAULT 0,"

                + "category_open_book_count INTEGER DEFAULT 0,"

                + "category_order INTEGER DEFAULT 0,"

                + "category_cover_url TEXT DEFAULT ''" + ")";

        db.execSQL(sql);

        String sql_index = "CREATE INDEX tbl_category_child_new_id_ci_pi_or ON "
                + "category_child_new(" + "category_child_id,"
                + "category_channel_id,"
                + "category_parent_id,"
                + "category_order" + ")";

        db.execSQL(sql_index);
    }

    /**
     * Case 6 also runs this for older files. The index starts with period_goods_id and then
     * period_goods_is_active, so lookups by id, optionally with active state, can use it.
     */
    private void createPeriodGoodsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE period_goods("

                + "period_goods_id INTEGER DEFAULT 0,"

                + "period_goods_item_id INTEGER DEFAULT 0,"

                + "period_goods_item_type INTEGER DEFAULT 0,"

                + "period_goods_status INTEGER DEFAULT 0,"

                + "period_goods_days INTEGER DEFAULT 0,"

                + "period_goods_start INTEGER DEFAULT 0,"

                + "period_goods_end INTEGER DEFAULT 0,"

                + "period_goods_is_active INTEGER DEFAULT 0,"

                + "period_goods_enable INTEGER DEFAULT 0,"

                + "period_goods_discount_start INTEGER DEFAULT 0,"

                + "period_goods_discount_end INTEGER DEFAULT 0,"

                + "period_goods_discount_price REAL DEFAULT 0,"

                + "period_goods_cur_price REAL DEFAULT 0,"

                + "period_goods_ori_price REAL DEFAULT 0" + ")";

        db.execSQL(sql);

        String sql_index = "CREATE INDEX tbl_period_goods_gi_ii_it ON "
                + "period_goods("
                + "period_goods_id,"
                + "period_goods_is_active,"
                + "period_goods_item_id,"
                + "period_goods_item_type" +
                ")";
        db.execSQL(sql_index);
    }

    /**
     * Runs when the stored version is below 10. Execution enters at the case equal to oldVersion
     * and ends at the single break after case 9. Example: oldVersion 7 runs the short-name columns
     * of case 7, the identity columns of case 8 with alterCategories true, then speed_oss_url in
     * case 9. An oldVersion outside 1 to 9 matches no case and changes nothing; newVersion is not
     * read. SQLiteOpenHelper wraps the call in a transaction, so a failing statement rolls back
     * every step and the old version stays stored.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 各版本升级依次执行（case 之间不 break）
        switch (oldVersion) {

            // Each ALTER appends a column whose DEFAULT also fills existing rows, so old rows read
            // 0 or '' rather than NULL.
            case 1:
                db.execSQL("ALTER TABLE book ADD book_trial_page INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE book ADD book_type INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE channel ADD channel_page_line_count INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE buy_record ADD goods_type INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE service ADD service_type INTEGER DEFAULT 0");

            // buy_record gets two of its later columns here; buy_record_period_goods_id and
            // start_time only come in case 6.
            case 2:
                db.execSQL("ALTER TABLE book ADD book_valid_period INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE series ADD series_valid_period INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE buy_record ADD valid_period INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE buy_record ADD expiration_time INTEGER DEFAULT 0");

            // The last statement alters the older category table, which case 5 drops. Later steps
            // work on category_new instead.
            case 3:
                db.execSQL("ALTER TABLE channel ADD channel_second_name TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE channel ADD channel_inside_split INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE channel ADD channel_top_split_phone INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE channel ADD channel_top_split_pad INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE channel ADD channel_top_split_pad_land INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE book ADD book_view_type INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE series ADD series_intro TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE series ADD series_page_id INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE category ADD category_cover_url TEXT DEFAULT ''");

            // These are plain CREATE TABLE statements, so this step throws if the file already
            // holds web_url or news_praise.
            case 4:
                createWebUrlAndNewsPraise(db);

            case 5:
                // web url
                db.execSQL("ALTER TABLE web_url ADD start_time INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE web_url ADD start_time_str TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE web_url ADD end_time INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE web_url ADD end_time_str TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE web_url ADD show_title INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE web_url ADD show_praise INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE web_url ADD show_comment INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE web_url ADD show_share INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE web_url ADD image_position INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE web_url ADD comment_count INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE web_url ADD share_count INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE web_url ADD journal_img_url TEXT DEFAULT ''");

                // channel
                db.execSQL("ALTER TABLE channel ADD channel_inside_split_phone INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE channel ADD channel_inside_split_pad INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE channel ADD channel_inside_split_pad_land INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE channel ADD view_count INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE channel ADD view_count_status INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE channel ADD channel_show_style INTEGER DEFAULT 0");

                // series channel api time
                createSeriesChannelApiTimeTableNew(db);

                // category
                db.execSQL(" DROP TABLE category");
                db.execSQL(" DROP TABLE category_child");
                // The two DROP TABLE statements above have no IF EXISTS, so both old category
                // tables must exist. No rows are copied across, so the new tables start empty.
                // They are created with the company and app columns already in place.
                createCategoryNewTable(db);
                createCategoryChildNewTable(db);

                // index
                db.execSQL(" DROP INDEX tbl_web_url");
                // The DROP above needs the tbl_web_url index that createWebUrlTable made. The
                // replacement covers the same five columns under the newer name.
                createWebUrlIndex(db);
                // Same swap for news_praise, followed by the book_id index that new files get from
                // createBookTable.
                db.execSQL(" DROP INDEX tbl_news_praise");
                createNewsPraiseIndex(db);
                createBookIdIndex(db);

            // Adds the period goods table and the series page index in their new-file form, then
            // the matching period goods columns on alipay, buy_record and message.
            case 6:
                //period goods table
                createPeriodGoodsTable(db);
                // index
                createSeriesPageIndex(db);

                // alipay
                db.execSQL("ALTER TABLE alipay ADD pay_order_period_goods_id INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE alipay ADD pay_method INTEGER DEFAULT 0");

                // buy record
                db.execSQL("ALTER TABLE buy_record ADD buy_record_period_goods_id INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE buy_record ADD start_time INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE message ADD message_period_goods_id INTEGER DEFAULT 0");

            // Short-name columns that onCreate's book and series tables already have.
            case 7:
                db.execSQL("ALTER TABLE book ADD book_short_name TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE series ADD series_short_name TEXT DEFAULT ''");

            // The flag is oldVersion > 5, so entering at case 6, 7 or 8 gives true and entering at
            // 1 to 5 gives false. With false, the category ALTERs are skipped because their
            // columns already exist.
            case 8:
                // Case 5 already creates category_new and category_child_new with these columns,
                // so only older layouts (versions 6 and 7) get them added.
                upgradeCompanyAndAppColumns(db, oldVersion > 5);

            // The break here ends the chain, so a step written after it would never run for any
            // older version.
            case 9:
                addSpeedOssUrlColumn(db);
                break;
        }
    }

    /**
     * 添加极速通道备用域名（OSS域名）字段 speed_oss_url
     */
    private void addSpeedOssUrlColumn(SQLiteDatabase db) {
        // A plain ADD COLUMN that throws if client_setting already has speed_oss_url. onCreate
        // does not call it, because createClientSettingTable already includes the column.
        db.execSQL("ALTER TABLE client_setting ADD speed_oss_url TEXT DEFAULT ''");
    }

    /**
     * 新增公司和应用的标识
     */
    private void upgradeCompanyAndAppColumns(SQLiteDatabase db, boolean alterCategories) {
        // The identity is read before any ALTER because its values become the DEFAULT clauses
        // below, which SQLite also writes into every existing row. The result must be non-null,
        // with at least two strings in first and a non-null second; otherwise indexing or unboxing
        // throws. Index 0 feeds the app identifier columns and index 1 the company identifier
        // columns.
        Pair<String[], Integer> appInfo = AppIdentityProvider.getInstance().queryAppIdentity(db);
        // Wrapped in single quotes so the value becomes an SQL string literal in the DEFAULT
        // clause; for example, abc yields DEFAULT 'abc'.
        String appIdentifier = "'" + appInfo.first[0] + "'";
        String companyIdentifier = "'" + appInfo.first[1] + "'";
        int companyId = appInfo.second;

        // channel table
        db.execSQL("ALTER TABLE channel ADD channel_company INTEGER  DEFAULT " + companyId);
        // Existing channel rows take these queried defaults, while a newly created channel table
        // defaults to 0 and '' instead. channel_app_id uses the fixed literal 1526448599, not a
        // queried value.
        db.execSQL("ALTER TABLE channel ADD channel_company_identifier TEXT  DEFAULT " + companyIdentifier);
        db.execSQL("ALTER TABLE channel ADD channel_app_id INTEGER  DEFAULT 1526448599");
        db.execSQL("ALTER TABLE channel ADD channel_app_identifier TEXT  DEFAULT " + appIdentifier);

        if (alterCategories) {
            // category table
            db.execSQL("ALTER TABLE category_new ADD category_company_id INTEGER  DEFAULT " + companyId);
            // Guarded because category_new and category_child_new receive these columns when case
            // 5 creates them. Adding a column that already exists throws and rolls back the whole
            // upgrade.
            db.execSQL("ALTER TABLE category_new ADD category_company_identifier TEXT  DEFAULT " + companyIdentifier);
            db.execSQL("ALTER TABLE category_new ADD category_app_id INTEGER  DEFAULT 1526448599");
            db.execSQL("ALTER TABLE category_new ADD category_app_identifier TEXT  DEFAULT " + appIdentifier);

            // child category table
            db.execSQL("ALTER TABLE category_child_new ADD category_child_company_id INTEGER  DEFAULT " + companyId);
            db.execSQL("ALTER TABLE category_child_new ADD category_child_company_identifier TEXT  DEFAULT " + companyIdentifier);
            db.execSQL("ALTER TABLE category_child_new ADD category_child_app_id INTEGER  DEFAULT 1526448599");
            db.execSQL("ALTER TABLE category_child_new ADD category_child_app_identifier TEXT  DEFAULT " + appIdentifier);
        }

        // series table
        db.execSQL("ALTER TABLE series ADD series_app_id INTEGER  DEFAULT 1526448599");

        // series channel api time table
        createSeriesChannelApiTimeTable(db);

        // This is the same call onCreate makes last. Here it is followed by initDatabase, which
        // takes no database argument and is called only on this upgrade path, after the table
        // exists.
        SeriesChannelNameSchema.createSeriesChannelNameTable(db);

        SeriesChannelNameSchema.initDatabase();
    }
}
