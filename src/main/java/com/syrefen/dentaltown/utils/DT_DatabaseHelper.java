/*
 * Defines the on-device SQLite schema used by DT_DataSource: a downloads table and an exam
 * questions table, each keyed by an autoincrement _id. The helper creates both tables on first
 * open and rebuilds them when the stored version is older than DATABASE_VERSION.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DT_DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dentaltown.db";
    /**
     * Raising this number makes the next open run onUpgrade, which drops both tables, so every
     * saved download record and exam answer is lost.
     */
    private static final int DATABASE_VERSION = 3;

    // Downloads table
    public static final String TABLE_DOWNLOADS = "downloads";
    public static final String COLUMN_DOWNLOADS_ID = "_id";
    public static final String COLUMN_DOWNLOADS_URL = "url";
    public static final String COLUMN_DOWNLOADS_TITLE = "title";
    public static final String COLUMN_DOWNLOADS_FILENAME = "filename";
    /**
     * Every downloads column except _id is declared not null, so an insert with a null url, title
     * or filename is rejected.
     */
    public static final String COLUMN_DOWNLOADS_DOWNLOAD_ID = "downloadId";

    // Database creation sql statement
    private static final String DATABASE_CREATE_DOWNLOADS_TABLE = "create table " + TABLE_DOWNLOADS
        + "("
        + COLUMN_DOWNLOADS_ID + " integer primary key autoincrement, "
        + COLUMN_DOWNLOADS_URL + " text not null, "
        + COLUMN_DOWNLOADS_TITLE + " text not null, "
        + COLUMN_DOWNLOADS_FILENAME + " text not null, "
        + COLUMN_DOWNLOADS_DOWNLOAD_ID + " text not null"
        + ");";

    // Exam questions table
    public static final String TABLE_EXAM_QUESTIONS = "examQuestions";
    public static final String COLUMN_EXAM_QUESTIONS_ID = "_id";
    public static final String COLUMN_EXAM_QUESTIONS_QUESTION_ID = "questionId";
    public static final String COLUMN_EXAM_QUESTIONS_COURSE_ID = "courseId";
    /**
     * Unlike the downloads table, the exam question columns carry no not-null constraint.
     */
    public static final String COLUMN_EXAM_QUESTIONS_CURRENT_ANSWER = "currentAnswer";

    // Database creation sql statement
    private static final String DATABASE_CREATE_EXAM_QUESTIONS_TABLE = "create table " + TABLE_EXAM_QUESTIONS
        + "("
        + COLUMN_EXAM_QUESTIONS_ID + " integer primary key autoincrement, "
        + COLUMN_EXAM_QUESTIONS_QUESTION_ID + " integer, "
        + COLUMN_EXAM_QUESTIONS_COURSE_ID + " integer, "
        + COLUMN_EXAM_QUESTIONS_CURRENT_ANSWER + " integer"
        + ");";

    public DT_DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_DOWNLOADS_TABLE);
        database.execSQL(DATABASE_CREATE_EXAM_QUESTIONS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DT_DatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Both tables are dropped whatever oldVersion is, then onCreate rebuilds them empty; IF
        // EXISTS keeps this from failing when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXAM_QUESTIONS);
        onCreate(db);
    }
}
