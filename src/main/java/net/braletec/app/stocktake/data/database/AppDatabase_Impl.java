/*
 * Maps six stocktaking tables onto SQLite through Room: it creates, validates, drops and clears
 * them, and hands out the two DAO implementations. Room calls createOpenHelper to get the SQLite
 * helper. Its delegate builds the tables in a new file, checks on each open that every table's
 * real shape matches what the entities expect, and turns on foreign-key enforcement so the cascade
 * deletes declared in the schema take effect. The invalidation tracker watches the same six
 * tables, so observers of DAO queries learn when rows change. DAOs are built lazily and cached
 * once per database instance, each receiving this database for its queries.
 */
package net.braletec.app.stocktake.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.braletec.app.stocktake.data.database.dao.StocktakeDao;
import net.braletec.app.stocktake.data.database.dao.StocktakeDao_Impl;
import net.braletec.app.stocktake.data.database.dao.TallyDao;
import net.braletec.app.stocktake.data.database.dao.TallyDao_Impl;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Cached DAO instances, volatile so that a thread reading them without the lock sees an object
     * fully built by another thread inside the lock in stocktakeDao or tallyDao.
     */
    private volatile StocktakeDao _stocktakeDao;
    private volatile TallyDao _tallyDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // 8 is the schema version this delegate describes. The first string after the delegate is
        // the expected identity hash, and it must stay identical to the literal createAllTables
        // writes into room_master_table, since Room compares the stored hash with this one when it
        // opens an existing file.
        RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(8) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                // stocktakes references itself through parentStocktakeId, so with ON DELETE
                // CASCADE, deleting a stocktake also deletes every stocktake whose
                // parentStocktakeId points at it, and their children in turn.
                db.execSQL("CREATE TABLE IF NOT EXISTS `stocktakes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `startDateTime` INTEGER NOT NULL, `endDateTime` INTEGER, `staffNames` TEXT, `location` TEXT, `comment` TEXT, `isQuickStocktake` INTEGER NOT NULL, `tallyType` TEXT NOT NULL, `plu` TEXT, `parentStocktakeId` INTEGER, `exportedDateTime` INTEGER, `tallyCount` INTEGER NOT NULL, `exportMode` TEXT NOT NULL, `exportSubfolder` TEXT, `needsReExport` INTEGER NOT NULL, `serverSessionId` INTEGER, FOREIGN KEY(`parentStocktakeId`) REFERENCES `stocktakes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_stocktakes_parentStocktakeId` ON `stocktakes` (`parentStocktakeId`)");
                // Each tally belongs to one stocktake. Deleting that stocktake deletes its
                // tallies, and through the cascades below, their count, length and scan rows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tallies` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stocktakeId` INTEGER NOT NULL, `name` TEXT NOT NULL, `location` TEXT, `staffNames` TEXT NOT NULL, `startDateTime` INTEGER NOT NULL, `endDateTime` INTEGER, `comment` TEXT, `plu` TEXT, FOREIGN KEY(`stocktakeId`) REFERENCES `stocktakes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tallies_stocktakeId` ON `tallies` (`stocktakeId`)");
                // tallyId is the whole primary key, so a tally has at most one count row; a second
                // insert for the same tally conflicts instead of adding a row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `count_tallies` (`tallyId` INTEGER NOT NULL, `count` INTEGER NOT NULL, PRIMARY KEY(`tallyId`), FOREIGN KEY(`tallyId`) REFERENCES `tallies`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // The key (tallyId, length) allows one count per distinct length within a tally.
                // For tally 5, lengths 2.4 and 3.6 make two rows, but a second 2.4 for tally 5
                // conflicts with the first. Because length is REAL, values that differ only by
                // floating-point rounding count as different keys.
                db.execSQL("CREATE TABLE IF NOT EXISTS `length_tallies` (`tallyId` INTEGER NOT NULL, `length` REAL NOT NULL, `count` INTEGER NOT NULL, PRIMARY KEY(`tallyId`, `length`), FOREIGN KEY(`tallyId`) REFERENCES `tallies`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Pack rows hang directly off a stocktake, not off a tally, and carry their own
                // autoincrement id, so several rows with the same plu can coexist in one
                // stocktake. totalCount is REAL, unlike the INTEGER counts elsewhere.
                db.execSQL("CREATE TABLE IF NOT EXISTS `pack_tallies` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stocktakeId` INTEGER NOT NULL, `packName` TEXT NOT NULL, `productName` TEXT NOT NULL, `plu` TEXT NOT NULL, `comment` TEXT, `totalCount` REAL NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`stocktakeId`) REFERENCES `stocktakes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pack_tallies_stocktakeId` ON `pack_tallies` (`stocktakeId`)");
                // One row per plu per tally. The two indices below let queries filter by tallyId
                // or by plu on its own.
                db.execSQL("CREATE TABLE IF NOT EXISTS `scan_tallies` (`tallyId` INTEGER NOT NULL, `plu` TEXT NOT NULL, `count` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`tallyId`, `plu`), FOREIGN KEY(`tallyId`) REFERENCES `tallies`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_tallies_tallyId` ON `scan_tallies` (`tallyId`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_tallies_plu` ON `scan_tallies` (`plu`)");
                // Room's bookkeeping table. The row written next stores the identity hash that
                // later opens check against the expected hash.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0ffa60898be8532b2930298f8e172718')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `stocktakes`");
                db.execSQL("DROP TABLE IF EXISTS `tallies`");
                db.execSQL("DROP TABLE IF EXISTS `count_tallies`");
                db.execSQL("DROP TABLE IF EXISTS `length_tallies`");
                db.execSQL("DROP TABLE IF EXISTS `pack_tallies`");
                db.execSQL("DROP TABLE IF EXISTS `scan_tallies`");
                // The callback list can be null when none were registered, so each loop over it is
                // guarded.
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                AppDatabase_Impl.this.mDatabase = db;
                db.execSQL("PRAGMA foreign_keys = ON");
                // Prepares this connection to track changes to the tables listed in
                // createInvalidationTracker; user callbacks run only after this step.
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes full-text-search sync triggers before migrations run. This schema
                // declares no FTS tables (the shadow-table map in createInvalidationTracker is
                // empty).
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> _columnsStocktakes = new HashMap<>(17);
                // Column arguments are name, SQL type, not-null flag, position in the primary key
                // (0 when not part of it), default value and origin. id is the only key column, at
                // position 1.
                _columnsStocktakes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsStocktakes.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsStocktakes.put("startDateTime", new TableInfo.Column("startDateTime", "INTEGER", true, 0, null, 1));
                _columnsStocktakes.put("endDateTime", new TableInfo.Column("endDateTime", "INTEGER", false, 0, null, 1));
                _columnsStocktakes.put("staffNames", new TableInfo.Column("staffNames", "TEXT", false, 0, null, 1));
                _columnsStocktakes.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
                _columnsStocktakes.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, 1));
                _columnsStocktakes.put("isQuickStocktake", new TableInfo.Column("isQuickStocktake", "INTEGER", true, 0, null, 1));
                _columnsStocktakes.put("tallyType", new TableInfo.Column("tallyType", "TEXT", true, 0, null, 1));
                _columnsStocktakes.put("plu", new TableInfo.Column("plu", "TEXT", false, 0, null, 1));
                _columnsStocktakes.put("parentStocktakeId", new TableInfo.Column("parentStocktakeId", "INTEGER", false, 0, null, 1));
                _columnsStocktakes.put("exportedDateTime", new TableInfo.Column("exportedDateTime", "INTEGER", false, 0, null, 1));
                _columnsStocktakes.put("tallyCount", new TableInfo.Column("tallyCount", "INTEGER", true, 0, null, 1));
                _columnsStocktakes.put("exportMode", new TableInfo.Column("exportMode", "TEXT", true, 0, null, 1));
                _columnsStocktakes.put("exportSubfolder", new TableInfo.Column("exportSubfolder", "TEXT", false, 0, null, 1));
                _columnsStocktakes.put("needsReExport", new TableInfo.Column("needsReExport", "INTEGER", true, 0, null, 1));
                _columnsStocktakes.put("serverSessionId", new TableInfo.Column("serverSessionId", "INTEGER", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysStocktakes = new HashSet<>(1);
                // ForeignKey arguments are the referenced table, the ON DELETE action, the ON
                // UPDATE action, the local columns and the referenced columns. They mirror the
                // CASCADE and NO ACTION clauses in the CREATE statement.
                _foreignKeysStocktakes.add(new TableInfo.ForeignKey("stocktakes", "CASCADE", "NO ACTION", Arrays.asList("parentStocktakeId"), Arrays.asList("id")));
                HashSet<TableInfo.Index> _indicesStocktakes = new HashSet<>(1);
                _indicesStocktakes.add(new TableInfo.Index("index_stocktakes_parentStocktakeId", false, Arrays.asList("parentStocktakeId"), Arrays.asList("ASC")));
                TableInfo _infoStocktakes = new TableInfo("stocktakes", _columnsStocktakes, _foreignKeysStocktakes, _indicesStocktakes);
                TableInfo _existingStocktakes = TableInfo.read(db, "stocktakes");
                if (!_infoStocktakes.equals(_existingStocktakes)) {
                    // The message names the entity class the table belongs to and prints the
                    // expected and found descriptions, to help locate the difference.
                    return new RoomOpenHelper.ValidationResult(false, "stocktakes(net.braletec.app.stocktake.data.database.entities.Stocktake).\n Expected:\n" + _infoStocktakes + "\n Found:\n" + _existingStocktakes);
                }
                HashMap<String, TableInfo.Column> _columnsTallies = new HashMap<>(9);
                _columnsTallies.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsTallies.put("stocktakeId", new TableInfo.Column("stocktakeId", "INTEGER", true, 0, null, 1));
                _columnsTallies.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsTallies.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
                _columnsTallies.put("staffNames", new TableInfo.Column("staffNames", "TEXT", true, 0, null, 1));
                _columnsTallies.put("startDateTime", new TableInfo.Column("startDateTime", "INTEGER", true, 0, null, 1));
                _columnsTallies.put("endDateTime", new TableInfo.Column("endDateTime", "INTEGER", false, 0, null, 1));
                _columnsTallies.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, 1));
                _columnsTallies.put("plu", new TableInfo.Column("plu", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysTallies = new HashSet<>(1);
                // Must match the CASCADE reference to stocktakes declared for tallies in
                // createAllTables.
                _foreignKeysTallies.add(new TableInfo.ForeignKey("stocktakes", "CASCADE", "NO ACTION", Arrays.asList("stocktakeId"), Arrays.asList("id")));
                HashSet<TableInfo.Index> _indicesTallies = new HashSet<>(1);
                _indicesTallies.add(new TableInfo.Index("index_tallies_stocktakeId", false, Arrays.asList("stocktakeId"), Arrays.asList("ASC")));
                TableInfo _infoTallies = new TableInfo("tallies", _columnsTallies, _foreignKeysTallies, _indicesTallies);
                TableInfo _existingTallies = TableInfo.read(db, "tallies");
                if (!_infoTallies.equals(_existingTallies)) {
                    return new RoomOpenHelper.ValidationResult(false, "tallies(net.braletec.app.stocktake.data.database.entities.Tally).\n Expected:\n" + _infoTallies + "\n Found:\n" + _existingTallies);
                }
                HashMap<String, TableInfo.Column> _columnsCountTallies = new HashMap<>(2);
                _columnsCountTallies.put("tallyId", new TableInfo.Column("tallyId", "INTEGER", true, 1, null, 1));
                // count is the only other column and is not part of the key (position 0).
                _columnsCountTallies.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysCountTallies = new HashSet<>(1);
                _foreignKeysCountTallies.add(new TableInfo.ForeignKey("tallies", "CASCADE", "NO ACTION", Arrays.asList("tallyId"), Arrays.asList("id")));
                HashSet<TableInfo.Index> _indicesCountTallies = new HashSet<>(0);
                TableInfo _infoCountTallies = new TableInfo("count_tallies", _columnsCountTallies, _foreignKeysCountTallies, _indicesCountTallies);
                TableInfo _existingCountTallies = TableInfo.read(db, "count_tallies");
                if (!_infoCountTallies.equals(_existingCountTallies)) {
                    return new RoomOpenHelper.ValidationResult(false, "count_tallies(net.braletec.app.stocktake.data.database.entities.CountTally).\n Expected:\n" + _infoCountTallies + "\n Found:\n" + _existingCountTallies);
                }
                HashMap<String, TableInfo.Column> _columnsLengthTallies = new HashMap<>(3);
                _columnsLengthTallies.put("tallyId", new TableInfo.Column("tallyId", "INTEGER", true, 1, null, 1));
                // length takes primary-key position 2 after tallyId at 1, matching PRIMARY
                // KEY(`tallyId`, `length`). Swapping the positions would describe a different key
                // and fail the comparison.
                _columnsLengthTallies.put("length", new TableInfo.Column("length", "REAL", true, 2, null, 1));
                _columnsLengthTallies.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysLengthTallies = new HashSet<>(1);
                _foreignKeysLengthTallies.add(new TableInfo.ForeignKey("tallies", "CASCADE", "NO ACTION", Arrays.asList("tallyId"), Arrays.asList("id")));
                HashSet<TableInfo.Index> _indicesLengthTallies = new HashSet<>(0);
                TableInfo _infoLengthTallies = new TableInfo("length_tallies", _columnsLengthTallies, _foreignKeysLengthTallies, _indicesLengthTallies);
                TableInfo _existingLengthTallies = TableInfo.read(db, "length_tallies");
                if (!_infoLengthTallies.equals(_existingLengthTallies)) {
                    return new RoomOpenHelper.ValidationResult(false, "length_tallies(net.braletec.app.stocktake.data.database.entities.LengthTally).\n Expected:\n" + _infoLengthTallies + "\n Found:\n" + _existingLengthTallies);
                }
                HashMap<String, TableInfo.Column> _columnsPackTallies = new HashMap<>(8);
                _columnsPackTallies.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPackTallies.put("stocktakeId", new TableInfo.Column("stocktakeId", "INTEGER", true, 0, null, 1));
                _columnsPackTallies.put("packName", new TableInfo.Column("packName", "TEXT", true, 0, null, 1));
                _columnsPackTallies.put("productName", new TableInfo.Column("productName", "TEXT", true, 0, null, 1));
                _columnsPackTallies.put("plu", new TableInfo.Column("plu", "TEXT", true, 0, null, 1));
                _columnsPackTallies.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, 1));
                // Declared REAL in the CREATE statement, so the expected type here must be REAL as
                // well.
                _columnsPackTallies.put("totalCount", new TableInfo.Column("totalCount", "REAL", true, 0, null, 1));
                _columnsPackTallies.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysPackTallies = new HashSet<>(1);
                _foreignKeysPackTallies.add(new TableInfo.ForeignKey("stocktakes", "CASCADE", "NO ACTION", Arrays.asList("stocktakeId"), Arrays.asList("id")));
                HashSet<TableInfo.Index> _indicesPackTallies = new HashSet<>(1);
                _indicesPackTallies.add(new TableInfo.Index("index_pack_tallies_stocktakeId", false, Arrays.asList("stocktakeId"), Arrays.asList("ASC")));
                TableInfo _infoPackTallies = new TableInfo("pack_tallies", _columnsPackTallies, _foreignKeysPackTallies, _indicesPackTallies);
                TableInfo _existingPackTallies = TableInfo.read(db, "pack_tallies");
                if (!_infoPackTallies.equals(_existingPackTallies)) {
                    return new RoomOpenHelper.ValidationResult(false, "pack_tallies(net.braletec.app.stocktake.data.database.entities.PackTally).\n Expected:\n" + _infoPackTallies + "\n Found:\n" + _existingPackTallies);
                }
                HashMap<String, TableInfo.Column> _columnsScanTallies = new HashMap<>(4);
                _columnsScanTallies.put("tallyId", new TableInfo.Column("tallyId", "INTEGER", true, 1, null, 1));
                // plu takes primary-key position 2, giving the composite key (tallyId, plu) that
                // allows one row per plu per tally.
                _columnsScanTallies.put("plu", new TableInfo.Column("plu", "TEXT", true, 2, null, 1));
                _columnsScanTallies.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
                _columnsScanTallies.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysScanTallies = new HashSet<>(1);
                _foreignKeysScanTallies.add(new TableInfo.ForeignKey("tallies", "CASCADE", "NO ACTION", Arrays.asList("tallyId"), Arrays.asList("id")));
                HashSet<TableInfo.Index> _indicesScanTallies = new HashSet<>(2);
                // Both scan_tallies indices are expected; the file must contain them with these
                // names, non-unique and ascending.
                _indicesScanTallies.add(new TableInfo.Index("index_scan_tallies_tallyId", false, Arrays.asList("tallyId"), Arrays.asList("ASC")));
                _indicesScanTallies.add(new TableInfo.Index("index_scan_tallies_plu", false, Arrays.asList("plu"), Arrays.asList("ASC")));
                TableInfo _infoScanTallies = new TableInfo("scan_tallies", _columnsScanTallies, _foreignKeysScanTallies, _indicesScanTallies);
                TableInfo _existingScanTallies = TableInfo.read(db, "scan_tallies");
                if (!_infoScanTallies.equals(_existingScanTallies)) {
                    return new RoomOpenHelper.ValidationResult(false, "scan_tallies(net.braletec.app.stocktake.data.database.entities.ScanTally).\n Expected:\n" + _infoScanTallies + "\n Found:\n" + _existingScanTallies);
                }
                // Reached only when all six tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "0ffa60898be8532b2930298f8e172718", "b2089505717bb9ed56b9f8d4bd9dead0");
        // The helper comes from whichever factory the configuration supplies, opening the
        // configured file name. The RoomOpenHelper is its callback, so creation, upgrade and open
        // of the file all route into the delegate above.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openHelper).build();
        SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables and no views exist, so both maps are empty and exactly the six named
        // tables are tracked. A table left out of this list would not notify observers when its
        // rows change.
        Map<String, String> _shadowTablesMap = new HashMap<>(0);
        Map<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "stocktakes", "tallies", "count_tallies", "length_tallies", "pack_tallies", "scan_tallies");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Rejects calls on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Defers foreign-key checks to commit, so deleting parents before children raises no
            // violation partway through. By commit every table is empty, so no check can fail.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // With enforcement on, this delete already cascades to tallies, pack_tallies and the
            // per-tally tables. The deletes that follow also run regardless.
            _db.execSQL("DELETE FROM `stocktakes`");
            _db.execSQL("DELETE FROM `tallies`");
            _db.execSQL("DELETE FROM `count_tallies`");
            _db.execSQL("DELETE FROM `length_tallies`");
            _db.execSQL("DELETE FROM `pack_tallies`");
            _db.execSQL("DELETE FROM `scan_tallies`");
            super.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful was reached; otherwise the deletes roll
            // back, but the checkpoint and VACUUM below still run.
            super.endTransaction();
            // A full WAL checkpoint writes logged changes into the main database file. The
            // returned cursor is closed at once because only the side effect is wanted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when the caller holds an
            // outer one. Otherwise it rebuilds the file to give back the space freed by the
            // deletes.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converter classes its implementation reports, so Room can
        // check them against the converters supplied to the builder.
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(StocktakeDao.class, StocktakeDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(TallyDao.class, TallyDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migrations are declared, so this returns an empty set and getAutoMigrations an
        // empty list.
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        return new ArrayList();
    }

    @Override // net.braletec.app.stocktake.data.database.AppDatabase
    public StocktakeDao stocktakeDao() {
        StocktakeDao stocktakeDao;
        // Double-checked locking: after the first creation, the unsynchronized read returns the
        // cached DAO. The second null check inside the lock stops two threads that both saw null
        // from each building an instance, so each database instance hands out a single
        // StocktakeDao_Impl.
        if (this._stocktakeDao != null) {
            return this._stocktakeDao;
        }
        synchronized (this) {
            if (this._stocktakeDao == null) {
                this._stocktakeDao = new StocktakeDao_Impl(this);
            }
            stocktakeDao = this._stocktakeDao;
        }
        return stocktakeDao;
    }

    @Override // net.braletec.app.stocktake.data.database.AppDatabase
    public TallyDao tallyDao() {
        // Same lazy, build-once pattern as stocktakeDao, locking on this database object.
        TallyDao tallyDao;
        if (this._tallyDao != null) {
            return this._tallyDao;
        }
        synchronized (this) {
            if (this._tallyDao == null) {
                this._tallyDao = new TallyDao_Impl(this);
            }
            tallyDao = this._tallyDao;
        }
        return tallyDao;
    }
}
