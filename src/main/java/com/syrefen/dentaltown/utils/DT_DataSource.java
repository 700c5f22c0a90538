/*
 * Stores two kinds of local records in the SQLite database from DT_DatabaseHelper: downloads (URL,
 * title, file name and a download id) and the answer chosen for each exam question of a course.
 * open must be called before any other method, since every query goes through the database field
 * it sets, and close releases the helper's connection. Each create method inserts a row and reads
 * it back by its new _id. Each read turns cursor rows into model objects through a positional
 * mapper tied to the column arrays below.
 */
package com.syrefen.dentaltown.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.syrefen.dentaltown.models.Download;
import com.syrefen.dentaltown.models.ExamQuestion;

import java.util.ArrayList;

public class DT_DataSource {
    private SQLiteDatabase database;
    private DT_DatabaseHelper dbHelper;
    /**
     * This order fixes the column indexes that cursorToDownload reads (0 id, 1 url, 2 title, 3
     * filename, 4 downloadId), so reordering the array changes what lands in each field.
     */
    private String[] downloadsColumns = {DT_DatabaseHelper.COLUMN_DOWNLOADS_ID,
        DT_DatabaseHelper.COLUMN_DOWNLOADS_URL,
        DT_DatabaseHelper.COLUMN_DOWNLOADS_TITLE,
        DT_DatabaseHelper.COLUMN_DOWNLOADS_FILENAME,
        DT_DatabaseHelper.COLUMN_DOWNLOADS_DOWNLOAD_ID
    };
    /**
     * The same positional rule holds for cursorToExamQuestion: id, questionId, courseId,
     * currentAnswer.
     */
    private String[] examQuestionsColumns = {DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_ID,
        DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_QUESTION_ID,
        DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_COURSE_ID,
        DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_CURRENT_ANSWER
    };

    // Constructor
    public DT_DataSource(Context context) {
        dbHelper = new DT_DatabaseHelper(context);
    }
    public void open() throws SQLException {
        // getWritableDatabase creates or upgrades the schema through DT_DatabaseHelper on first
        // use.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }


    /**
     * Download
     */
    public Download createDownload(String url, String title, String filename, long downloadId) {
        ContentValues values = new ContentValues();
        values.put(DT_DatabaseHelper.COLUMN_DOWNLOADS_URL, url);
        values.put(DT_DatabaseHelper.COLUMN_DOWNLOADS_TITLE, title);
        values.put(DT_DatabaseHelper.COLUMN_DOWNLOADS_FILENAME, filename);
        // The download id is stored as decimal text to suit the text column; cursorToDownload
        // reads it back with getLong, so 42 goes in as "42" and returns as 42.
        values.put(DT_DatabaseHelper.COLUMN_DOWNLOADS_DOWNLOAD_ID, "" + downloadId);
        long insertId = database.insert(DT_DatabaseHelper.TABLE_DOWNLOADS, null,
                values);
        // Re-reading the inserted row by its _id returns the record as stored, including the
        // generated id.
        Cursor cursor = database.query(DT_DatabaseHelper.TABLE_DOWNLOADS,
                downloadsColumns, DT_DatabaseHelper.COLUMN_DOWNLOADS_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Download newDownload = cursorToDownload(cursor);
        cursor.close();
        return newDownload;
    }

    public int updateDownload(Download download) {

        ContentValues values = new ContentValues();
        values.put(DT_DatabaseHelper.COLUMN_DOWNLOADS_URL,download.getUrl());
        values.put(DT_DatabaseHelper.COLUMN_DOWNLOADS_TITLE,download.getTitle());
        values.put(DT_DatabaseHelper.COLUMN_DOWNLOADS_FILENAME,download.getFilename());
        values.put(DT_DatabaseHelper.COLUMN_DOWNLOADS_DOWNLOAD_ID, "" + download.getDownloadId());

        // Matches on the row _id, not the download id, and returns the number of rows changed,
        // which is 0 when no row has that id.
        return database.update(DT_DatabaseHelper.TABLE_DOWNLOADS, values,
                DT_DatabaseHelper.COLUMN_DOWNLOADS_ID + " = " + download.getId(), null);
    }

    public void deleteDownload(Download download) {
        long id = download.getId();
        System.out.println("Download deleted with id: " + id);
        // This overload deletes by the row _id, while the long overload below deletes by the
        // downloadId column, so the two select different rows for the same number.
        database.delete(DT_DatabaseHelper.TABLE_DOWNLOADS, DT_DatabaseHelper.COLUMN_DOWNLOADS_ID
                + " = " + id, null);
    }

    public void deleteDownload(long downloadId) {
        System.out.println("Download deleted with id: " + downloadId);
        database.delete(DT_DatabaseHelper.TABLE_DOWNLOADS, DT_DatabaseHelper.COLUMN_DOWNLOADS_DOWNLOAD_ID
                + " = " + downloadId, null);
    }

    public ArrayList<Object> getAllDownloads() {
        ArrayList<Object> downloads = new ArrayList<Object>();

        Cursor cursor = database.query(DT_DatabaseHelper.TABLE_DOWNLOADS,
                downloadsColumns, null, null, null, null, null);

        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Download download = cursorToDownload(cursor);
            downloads.add(download);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return downloads;
    }

    /**
     * Reads by column position, matching the order of downloadsColumns.
     */
    private Download cursorToDownload(Cursor cursor) {
        Download download = new Download();
        download.setId(cursor.getInt(0));
        download.setUrl(cursor.getString(1));
        download.setTitle(cursor.getString(2));
        download.setFilename(cursor.getString(3));
        download.setDownloadId(cursor.getLong(4));

        return download;
    }

    // Get the download based on the downloadId
    public Download downloadFromDownloadId(long downloadId) {

        // Loads every row and scans them in order, returning the first match; with duplicate
        // download ids, the first row the query returns wins.
        ArrayList<Object> downloads = getAllDownloads();
        for (int i = 0; i < downloads.size(); i++) {
            Download download = (Download) downloads.get(i);
            if (download.getDownloadId() == downloadId) {
                return download;
            }
        }
        // No matching download
        return null;
    }

    // Get the download based on the url
    public Download downloadFromUrl(String url) {

        ArrayList<Object> downloads = getAllDownloads();
        for (int i = 0; i < downloads.size(); i++) {
            Download download = (Download) downloads.get(i);
            // The URL match ignores case; a null url never matches, so the method returns null.
            if(download.getUrl().equalsIgnoreCase(url)){
                return download;
            }
        }
        // No matching download
        return null;
    }


    /**
     * ExamQuestions
     */
    public ExamQuestion createExamQuestion(int questionId, int courseId, int currentAnswer) {

        // Delete the exam question if it exists (allow user to change answer)
        deleteExamQuestion(courseId, questionId);

        // The delete above clears any earlier answer for this course and question, so saving
        // through this method leaves one row per pair, with a new _id each time.
        // deleteExamQuestion takes courseId before questionId, the reverse of this method's
        // parameters.
        ContentValues values = new ContentValues();
        values.put(DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_QUESTION_ID, questionId);
        values.put(DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_COURSE_ID, courseId);
        values.put(DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_CURRENT_ANSWER, currentAnswer);
        long insertId = database.insert(DT_DatabaseHelper.TABLE_EXAM_QUESTIONS, null,
                values);
        Cursor cursor = database.query(DT_DatabaseHelper.TABLE_EXAM_QUESTIONS,
                examQuestionsColumns, DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        ExamQuestion newQuestion = cursorToExamQuestion(cursor);
        cursor.close();
        return newQuestion;
    }

    private ExamQuestion cursorToExamQuestion(Cursor cursor) {
        ExamQuestion examQuestion = new ExamQuestion();
        examQuestion.id = cursor.getInt(0);
        examQuestion.questionId = cursor.getInt(1);
        examQuestion.courseId = cursor.getInt(2);
        examQuestion.currentAnswer = cursor.getInt(3);

        return examQuestion;
    }

    // Get exam questions based on courseId
    public ArrayList<Object> getExamQuestionsByCourseId(int courseId) {

        ArrayList<Object> examQuestions = new ArrayList<Object>();

        // The selection uses the literal column name courseId with a bound argument rather than
        // the constant, so renaming COLUMN_EXAM_QUESTIONS_COURSE_ID would also require changing
        // this string.
        Cursor cursor = database.query(DT_DatabaseHelper.TABLE_EXAM_QUESTIONS,
                examQuestionsColumns, "courseId=?", new String[]{"" + courseId}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ExamQuestion examQuestion = cursorToExamQuestion(cursor);
            examQuestions.add(examQuestion);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();

        return examQuestions;
    }

    public void deleteExamQuestions(int courseId) {
        System.out.println("Questions deleted with course id: " + courseId);
        // Removes every saved answer for the course; courseId 12, for example, clears all of its
        // questions at once.
        database.delete(DT_DatabaseHelper.TABLE_EXAM_QUESTIONS, DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_COURSE_ID
                + " = " + courseId, null);
    }


    public void deleteExamQuestion(int courseId, int questionId) {
        System.out.println("Question deleted with course id: " + courseId + " and question id: " + questionId);
        // Both conditions must match, so only the answer for that one question within that course
        // is removed.
        database.delete(DT_DatabaseHelper.TABLE_EXAM_QUESTIONS, DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_COURSE_ID
                + " = " + courseId + " and " + DT_DatabaseHelper.COLUMN_EXAM_QUESTIONS_QUESTION_ID + " = " + questionId, null);
    }

}
