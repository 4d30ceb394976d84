/* Registers waiting to sync, in a private SQLite database; MainActivity's Sync uploads them. */
package com.solveria.edu

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class AttendanceStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "attendance_queue.db", null, 1) {

    /** One queued register; records is the marks as a JSON array, read back by toMarks. */
    data class PendingBatch(val batchId: String, val date: String, val classId: Int?, val sectionId: Int?, val records: String)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE pending (batch_id TEXT PRIMARY KEY, school TEXT NOT NULL, date TEXT NOT NULL, " +
                "class_id INTEGER, section_id INTEGER, records TEXT NOT NULL, last_error TEXT)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun enqueue(school: String, batchId: String, date: String, classId: Int?, sectionId: Int?, marks: List<ApiClient.Mark>) {
        val records = JSONArray(marks.map {
            JSONObject().put("student_id", it.studentId).put("status", it.status).put("remark", it.remark).put("client_ts", it.clientTs)
        })
        writableDatabase.insertOrThrow("pending", null, ContentValues().apply {
            put("batch_id", batchId); put("school", school); put("date", date)
            put("class_id", classId); put("section_id", sectionId)
            put("records", records.toString())
        })
    }

    fun pendingCount(school: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM pending WHERE school = ?", arrayOf(school)).use {
            it.moveToFirst(); it.getInt(0)
        }

    /** Oldest first, so a sync uploads registers in the order they were taken. */
    fun pending(school: String): List<PendingBatch> =
        readableDatabase.rawQuery(
            "SELECT batch_id, date, class_id, section_id, records FROM pending WHERE school = ? ORDER BY rowid",
            arrayOf(school),
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                PendingBatch(it.getString(0), it.getString(1), if (it.isNull(2)) null else it.getInt(2), if (it.isNull(3)) null else it.getInt(3), it.getString(4))
            }.toList()
        }

    fun toMarks(records: String): List<ApiClient.Mark> {
        val arr = JSONArray(records)
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            ApiClient.Mark(r.getInt("student_id"), r.getString("status"), r.optString("remark"), r.getString("client_ts"))
        }
    }

    fun remove(batchId: String) {
        writableDatabase.delete("pending", "batch_id = ?", arrayOf(batchId))
    }

    /** Keeps the batch queued, in its place, with the message of its last failed upload. */
    fun markFailed(batchId: String, message: String) {
        writableDatabase.update("pending", ContentValues().apply { put("last_error", message) },
            "batch_id = ?", arrayOf(batchId))
    }
}
