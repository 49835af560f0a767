/*
 * Stores and reads cached utterance rows in the utterance_cache table through Room, grouped by
 * session id. Writes go through upsertAll, which inserts a batch with INSERT OR REPLACE inside one
 * transaction, and deleteForSession, which clears all rows of one session through a reusable
 * prepared DELETE. Reads share one SELECT ordered by sequenceNo: forSession returns a Flow that
 * re-runs the query whenever utterance_cache is written, while forSessionOnce runs it once and can
 * be cancelled with its coroutine. Both reads map each cursor row to an UtteranceCacheEntity by
 * column name, turning SQL NULL into Kotlin null and the integer revised column back into a
 * Boolean.
 */
package com.ixrator.card.db

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.Callable

/**
 * Implements UtteranceCacheDao against a single RoomDatabase passed in at construction; every
 * statement and transaction below runs on that database.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class UtteranceCacheDao_Impl(
  __db: RoomDatabase,
) : UtteranceCacheDao {
  /**
   * Database that every write transaction and read query in this class runs on.
   */
  private val db: RoomDatabase

  /**
   * Built once in init and reused for every upsert, so the INSERT is prepared once and rebound for
   * each entity instead of being rebuilt per row.
   */
  private val __insertionAdapterOfUtteranceCacheEntity: EntityInsertionAdapter<UtteranceCacheEntity>

  /**
   * Shared DELETE statement; acquire hands out the cached statement when it is free, so each use
   * must release it for later calls to reuse it.
   */
  private val __preparedStmtOfDeleteForSession: SharedSQLiteStatement

  init {
    this.db = __db
    this.__insertionAdapterOfUtteranceCacheEntity = object :
        EntityInsertionAdapter<UtteranceCacheEntity>(__db) {
      // A row that clashes with an existing row on a primary or unique key replaces that row
      // instead of failing the batch; the 17 placeholders follow the column list in the same order
      // as the bind indexes below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `utterance_cache` (`sessionId`,`sequenceNo`,`segmentSequenceNo`,`utteranceId`,`speakerProfileId`,`speakerDisplayName`,`speakerKind`,`startOffsetMs`,`endOffsetMs`,`text`,`displayText`,`speakerLabel`,`emotion`,`audioType`,`eventsJson`,`revised`,`revisionVersionNo`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indexes are 1-based and must match the column order of the INSERT above, so adding or
      // moving a column means renumbering every later index. Each nullable field is checked so
      // that a Kotlin null is written as an explicit SQL NULL.
      protected override fun bind(statement: SupportSQLiteStatement, entity: UtteranceCacheEntity) {
        statement.bindString(1, entity.sessionId)
        // Int fields are widened to Long because SQLite integer binds take a Long.
        statement.bindLong(2, entity.sequenceNo.toLong())
        statement.bindLong(3, entity.segmentSequenceNo.toLong())
        statement.bindString(4, entity.utteranceId)
        val _tmpSpeakerProfileId: String? = entity.speakerProfileId
        if (_tmpSpeakerProfileId == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpSpeakerProfileId)
        }
        val _tmpSpeakerDisplayName: String? = entity.speakerDisplayName
        if (_tmpSpeakerDisplayName == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpSpeakerDisplayName)
        }
        val _tmpSpeakerKind: String? = entity.speakerKind
        if (_tmpSpeakerKind == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmpSpeakerKind)
        }
        // The millisecond offsets are already Long and are bound unchanged.
        statement.bindLong(8, entity.startOffsetMs)
        statement.bindLong(9, entity.endOffsetMs)
        statement.bindString(10, entity.text)
        statement.bindString(11, entity.displayText)
        val _tmpSpeakerLabel: String? = entity.speakerLabel
        if (_tmpSpeakerLabel == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpSpeakerLabel)
        }
        val _tmpEmotion: String? = entity.emotion
        if (_tmpEmotion == null) {
          statement.bindNull(13)
        } else {
          statement.bindString(13, _tmpEmotion)
        }
        val _tmpAudioType: String? = entity.audioType
        if (_tmpAudioType == null) {
          statement.bindNull(14)
        } else {
          statement.bindString(14, _tmpAudioType)
        }
        val _tmpEventsJson: String? = entity.eventsJson
        if (_tmpEventsJson == null) {
          statement.bindNull(15)
        } else {
          statement.bindString(15, _tmpEventsJson)
        }
        // SQLite has no boolean type, so revised is stored as 1 for true and 0 for false; the
        // reads below turn any nonzero value back into true.
        val _tmp: Int = if (entity.revised) 1 else 0
        statement.bindLong(16, _tmp.toLong())
        // A null revision number is stored as NULL rather than 0, so a row with no revision stays
        // distinct from revision 0 when read back.
        val _tmpRevisionVersionNo: Int? = entity.revisionVersionNo
        if (_tmpRevisionVersionNo == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpRevisionVersionNo.toLong())
        }
      }
    }
    // Removes every row of one session; the session id is bound at each call.
    this.__preparedStmtOfDeleteForSession = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "DELETE FROM utterance_cache WHERE sessionId = ?"
    }
  }

  /**
   * Writes the whole list as one unit: the explicit transaction makes it all-or-nothing, so if any
   * insert throws, endTransaction runs without setTransactionSuccessful and every row already
   * inserted in this call is rolled back. An empty list opens and commits a transaction that
   * writes nothing.
   */
  public override suspend fun upsertAll(items: List<UtteranceCacheEntity>): Unit =
      CoroutinesRoom.execute(db, true, object : Callable<Unit> {
    public override fun call() {
      db.beginTransaction()
      try {
        __insertionAdapterOfUtteranceCacheEntity.insert(items)
        // Reached only after every item was inserted; skipping it on an exception is what triggers
        // the rollback in the finally block.
        db.setTransactionSuccessful()
      } finally {
        db.endTransaction()
      }
    }
  })

  /**
   * Deletes the rows whose sessionId equals the argument exactly; an id with no rows deletes
   * nothing and raises no error.
   */
  public override suspend fun deleteForSession(sessionId: String): Unit =
      CoroutinesRoom.execute(db, true, object : Callable<Unit> {
    public override fun call() {
      // The statement is taken from the shared slot before binding, and the outer finally returns
      // it even when the delete or the transaction throws.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteForSession.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, sessionId)
      try {
        db.beginTransaction()
        try {
          // The count of deleted rows that this call returns is not used.
          _stmt.executeUpdateDelete()
          db.setTransactionSuccessful()
        } finally {
          db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteForSession.release(_stmt)
      }
    }
  })

  /**
   * Binds the session id once when the Flow is built; the same bound statement is reused for every
   * emission, because Room runs call again each time utterance_cache is invalidated, including by
   * upsertAll and deleteForSession. A session with no rows emits an empty list.
   */
  public override fun forSession(sessionId: String): Flow<List<UtteranceCacheEntity>> {
    val _sql: String = "SELECT * FROM utterance_cache WHERE sessionId = ? ORDER BY sequenceNo ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, sessionId)
    // The table list decides which writes re-run the query; a write to any other table triggers no
    // new emission.
    return CoroutinesRoom.createFlow(db, false, arrayOf("utterance_cache"), object :
        Callable<List<UtteranceCacheEntity>> {
      public override fun call(): List<UtteranceCacheEntity> {
        // Runs without a CancellationSignal, unlike forSessionOnce, so a query already in progress
        // is not interrupted from here.
        val _cursor: Cursor = query(db, _statement, false, null)
        try {
          // Column positions are looked up by name once per query, not per row; a missing column
          // throws instead of reading the wrong column.
          val _cursorIndexOfSessionId: Int = getColumnIndexOrThrow(_cursor, "sessionId")
          val _cursorIndexOfSequenceNo: Int = getColumnIndexOrThrow(_cursor, "sequenceNo")
          val _cursorIndexOfSegmentSequenceNo: Int = getColumnIndexOrThrow(_cursor,
              "segmentSequenceNo")
          val _cursorIndexOfUtteranceId: Int = getColumnIndexOrThrow(_cursor, "utteranceId")
          val _cursorIndexOfSpeakerProfileId: Int = getColumnIndexOrThrow(_cursor,
              "speakerProfileId")
          val _cursorIndexOfSpeakerDisplayName: Int = getColumnIndexOrThrow(_cursor,
              "speakerDisplayName")
          val _cursorIndexOfSpeakerKind: Int = getColumnIndexOrThrow(_cursor, "speakerKind")
          val _cursorIndexOfStartOffsetMs: Int = getColumnIndexOrThrow(_cursor, "startOffsetMs")
          val _cursorIndexOfEndOffsetMs: Int = getColumnIndexOrThrow(_cursor, "endOffsetMs")
          val _cursorIndexOfText: Int = getColumnIndexOrThrow(_cursor, "text")
          val _cursorIndexOfDisplayText: Int = getColumnIndexOrThrow(_cursor, "displayText")
          val _cursorIndexOfSpeakerLabel: Int = getColumnIndexOrThrow(_cursor, "speakerLabel")
          val _cursorIndexOfEmotion: Int = getColumnIndexOrThrow(_cursor, "emotion")
          val _cursorIndexOfAudioType: Int = getColumnIndexOrThrow(_cursor, "audioType")
          val _cursorIndexOfEventsJson: Int = getColumnIndexOrThrow(_cursor, "eventsJson")
          val _cursorIndexOfRevised: Int = getColumnIndexOrThrow(_cursor, "revised")
          val _cursorIndexOfRevisionVersionNo: Int = getColumnIndexOrThrow(_cursor,
              "revisionVersionNo")
          // Sized to the row count so the list does not grow while rows are added.
          val _result: MutableList<UtteranceCacheEntity> =
              ArrayList<UtteranceCacheEntity>(_cursor.getCount())
          // The cursor starts before the first row, so an empty result skips the loop and returns
          // an empty list.
          while (_cursor.moveToNext()) {
            val _item: UtteranceCacheEntity
            val _tmpSessionId: String
            // sessionId, utteranceId, text and displayText are read without a null check, matching
            // the fields that the insert binds with bindString only.
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId)
            val _tmpSequenceNo: Int
            _tmpSequenceNo = _cursor.getInt(_cursorIndexOfSequenceNo)
            val _tmpSegmentSequenceNo: Int
            _tmpSegmentSequenceNo = _cursor.getInt(_cursorIndexOfSegmentSequenceNo)
            val _tmpUtteranceId: String
            _tmpUtteranceId = _cursor.getString(_cursorIndexOfUtteranceId)
            val _tmpSpeakerProfileId: String?
            if (_cursor.isNull(_cursorIndexOfSpeakerProfileId)) {
              _tmpSpeakerProfileId = null
            } else {
              _tmpSpeakerProfileId = _cursor.getString(_cursorIndexOfSpeakerProfileId)
            }
            val _tmpSpeakerDisplayName: String?
            if (_cursor.isNull(_cursorIndexOfSpeakerDisplayName)) {
              _tmpSpeakerDisplayName = null
            } else {
              _tmpSpeakerDisplayName = _cursor.getString(_cursorIndexOfSpeakerDisplayName)
            }
            val _tmpSpeakerKind: String?
            if (_cursor.isNull(_cursorIndexOfSpeakerKind)) {
              _tmpSpeakerKind = null
            } else {
              _tmpSpeakerKind = _cursor.getString(_cursorIndexOfSpeakerKind)
            }
            val _tmpStartOffsetMs: Long
            _tmpStartOffsetMs = _cursor.getLong(_cursorIndexOfStartOffsetMs)
            val _tmpEndOffsetMs: Long
            _tmpEndOffsetMs = _cursor.getLong(_cursorIndexOfEndOffsetMs)
            val _tmpText: String
            _tmpText = _cursor.getString(_cursorIndexOfText)
            val _tmpDisplayText: String
            _tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText)
            val _tmpSpeakerLabel: String?
            if (_cursor.isNull(_cursorIndexOfSpeakerLabel)) {
              _tmpSpeakerLabel = null
            } else {
              _tmpSpeakerLabel = _cursor.getString(_cursorIndexOfSpeakerLabel)
            }
            val _tmpEmotion: String?
            if (_cursor.isNull(_cursorIndexOfEmotion)) {
              _tmpEmotion = null
            } else {
              _tmpEmotion = _cursor.getString(_cursorIndexOfEmotion)
            }
            val _tmpAudioType: String?
            if (_cursor.isNull(_cursorIndexOfAudioType)) {
              _tmpAudioType = null
            } else {
              _tmpAudioType = _cursor.getString(_cursorIndexOfAudioType)
            }
            val _tmpEventsJson: String?
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson)
            }
            val _tmpRevised: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfRevised)
            // Any nonzero integer counts as true: 1 gives true, 0 gives false, and a stored 2
            // would also give true.
            _tmpRevised = _tmp != 0
            // Checked with isNull first because getInt cannot return null, so reading NULL
            // directly would merge "no revision" with a numeric value.
            val _tmpRevisionVersionNo: Int?
            if (_cursor.isNull(_cursorIndexOfRevisionVersionNo)) {
              _tmpRevisionVersionNo = null
            } else {
              _tmpRevisionVersionNo = _cursor.getInt(_cursorIndexOfRevisionVersionNo)
            }
            // Arguments are positional and must stay in the order of UtteranceCacheEntity's
            // constructor parameters; swapping two fields of the same type would compile but store
            // values in the wrong properties.
            _item = UtteranceCacheEntity(_tmpSessionId,_tmpSequenceNo,_tmpSegmentSequenceNo,_tmpUtteranceId,_tmpSpeakerProfileId,_tmpSpeakerDisplayName,_tmpSpeakerKind,_tmpStartOffsetMs,_tmpEndOffsetMs,_tmpText,_tmpDisplayText,_tmpSpeakerLabel,_tmpEmotion,_tmpAudioType,_tmpEventsJson,_tmpRevised,_tmpRevisionVersionNo)
            _result.add(_item)
          }
          return _result
        } finally {
          // Only the cursor is closed here; the statement stays open because the Flow calls this
          // method again on every invalidation.
          _cursor.close()
        }
      }

      // Returns the pooled query statement once this callable is garbage-collected, because a Flow
      // has no fixed last run after which to release it.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Returns one snapshot of the session's rows in ascending sequenceNo order, with the same row
   * mapping as forSession.
   */
  public override suspend fun forSessionOnce(sessionId: String): List<UtteranceCacheEntity> {
    val _sql: String = "SELECT * FROM utterance_cache WHERE sessionId = ? ORDER BY sequenceNo ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, sessionId)
    // Passed to both execute and query, so cancelling the calling coroutine can interrupt the
    // SQLite query while it is running.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(db, false, _cancellationSignal, object :
        Callable<List<UtteranceCacheEntity>> {
      public override fun call(): List<UtteranceCacheEntity> {
        // Unlike the Flow version, this read can be stopped midway through the cancellation
        // signal.
        val _cursor: Cursor = query(db, _statement, false, _cancellationSignal)
        try {
          // Column indexes are resolved once per query, and a missing column throws before any row
          // is mapped.
          val _cursorIndexOfSessionId: Int = getColumnIndexOrThrow(_cursor, "sessionId")
          val _cursorIndexOfSequenceNo: Int = getColumnIndexOrThrow(_cursor, "sequenceNo")
          val _cursorIndexOfSegmentSequenceNo: Int = getColumnIndexOrThrow(_cursor,
              "segmentSequenceNo")
          val _cursorIndexOfUtteranceId: Int = getColumnIndexOrThrow(_cursor, "utteranceId")
          val _cursorIndexOfSpeakerProfileId: Int = getColumnIndexOrThrow(_cursor,
              "speakerProfileId")
          val _cursorIndexOfSpeakerDisplayName: Int = getColumnIndexOrThrow(_cursor,
              "speakerDisplayName")
          val _cursorIndexOfSpeakerKind: Int = getColumnIndexOrThrow(_cursor, "speakerKind")
          val _cursorIndexOfStartOffsetMs: Int = getColumnIndexOrThrow(_cursor, "startOffsetMs")
          val _cursorIndexOfEndOffsetMs: Int = getColumnIndexOrThrow(_cursor, "endOffsetMs")
          val _cursorIndexOfText: Int = getColumnIndexOrThrow(_cursor, "text")
          val _cursorIndexOfDisplayText: Int = getColumnIndexOrThrow(_cursor, "displayText")
          val _cursorIndexOfSpeakerLabel: Int = getColumnIndexOrThrow(_cursor, "speakerLabel")
          val _cursorIndexOfEmotion: Int = getColumnIndexOrThrow(_cursor, "emotion")
          val _cursorIndexOfAudioType: Int = getColumnIndexOrThrow(_cursor, "audioType")
          val _cursorIndexOfEventsJson: Int = getColumnIndexOrThrow(_cursor, "eventsJson")
          val _cursorIndexOfRevised: Int = getColumnIndexOrThrow(_cursor, "revised")
          val _cursorIndexOfRevisionVersionNo: Int = getColumnIndexOrThrow(_cursor,
              "revisionVersionNo")
          val _result: MutableList<UtteranceCacheEntity> =
              ArrayList<UtteranceCacheEntity>(_cursor.getCount())
          // An empty session skips the loop and yields an empty list.
          while (_cursor.moveToNext()) {
            val _item: UtteranceCacheEntity
            val _tmpSessionId: String
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId)
            val _tmpSequenceNo: Int
            _tmpSequenceNo = _cursor.getInt(_cursorIndexOfSequenceNo)
            val _tmpSegmentSequenceNo: Int
            _tmpSegmentSequenceNo = _cursor.getInt(_cursorIndexOfSegmentSequenceNo)
            val _tmpUtteranceId: String
            _tmpUtteranceId = _cursor.getString(_cursorIndexOfUtteranceId)
            val _tmpSpeakerProfileId: String?
            if (_cursor.isNull(_cursorIndexOfSpeakerProfileId)) {
              _tmpSpeakerProfileId = null
            } else {
              _tmpSpeakerProfileId = _cursor.getString(_cursorIndexOfSpeakerProfileId)
            }
            val _tmpSpeakerDisplayName: String?
            if (_cursor.isNull(_cursorIndexOfSpeakerDisplayName)) {
              _tmpSpeakerDisplayName = null
            } else {
              _tmpSpeakerDisplayName = _cursor.getString(_cursorIndexOfSpeakerDisplayName)
            }
            val _tmpSpeakerKind: String?
            if (_cursor.isNull(_cursorIndexOfSpeakerKind)) {
              _tmpSpeakerKind = null
            } else {
              _tmpSpeakerKind = _cursor.getString(_cursorIndexOfSpeakerKind)
            }
            val _tmpStartOffsetMs: Long
            _tmpStartOffsetMs = _cursor.getLong(_cursorIndexOfStartOffsetMs)
            val _tmpEndOffsetMs: Long
            _tmpEndOffsetMs = _cursor.getLong(_cursorIndexOfEndOffsetMs)
            val _tmpText: String
            _tmpText = _cursor.getString(_cursorIndexOfText)
            val _tmpDisplayText: String
            _tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText)
            val _tmpSpeakerLabel: String?
            if (_cursor.isNull(_cursorIndexOfSpeakerLabel)) {
              _tmpSpeakerLabel = null
            } else {
              _tmpSpeakerLabel = _cursor.getString(_cursorIndexOfSpeakerLabel)
            }
            val _tmpEmotion: String?
            if (_cursor.isNull(_cursorIndexOfEmotion)) {
              _tmpEmotion = null
            } else {
              _tmpEmotion = _cursor.getString(_cursorIndexOfEmotion)
            }
            val _tmpAudioType: String?
            if (_cursor.isNull(_cursorIndexOfAudioType)) {
              _tmpAudioType = null
            } else {
              _tmpAudioType = _cursor.getString(_cursorIndexOfAudioType)
            }
            val _tmpEventsJson: String?
            if (_cursor.isNull(_cursorIndexOfEventsJson)) {
              _tmpEventsJson = null
            } else {
              _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson)
            }
            val _tmpRevised: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfRevised)
            // A nonzero stored value maps to true and 0 to false, the reverse of the 1 or 0
            // written by bind.
            _tmpRevised = _tmp != 0
            val _tmpRevisionVersionNo: Int?
            if (_cursor.isNull(_cursorIndexOfRevisionVersionNo)) {
              _tmpRevisionVersionNo = null
            } else {
              _tmpRevisionVersionNo = _cursor.getInt(_cursorIndexOfRevisionVersionNo)
            }
            // Positional arguments must keep the constructor's parameter order, as in forSession.
            _item = UtteranceCacheEntity(_tmpSessionId,_tmpSequenceNo,_tmpSegmentSequenceNo,_tmpUtteranceId,_tmpSpeakerProfileId,_tmpSpeakerDisplayName,_tmpSpeakerKind,_tmpStartOffsetMs,_tmpEndOffsetMs,_tmpText,_tmpDisplayText,_tmpSpeakerLabel,_tmpEmotion,_tmpAudioType,_tmpEventsJson,_tmpRevised,_tmpRevisionVersionNo)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          // Released right after this single run, unlike forSession, because the statement is
          // never executed again.
          _statement.release()
        }
      }
    })
  }

  /**
   * Reports that these queries need no extra type converters, so an empty list is returned.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
