/*
 * Keeps a small point-of-sale's products, sales, sale lines and receipt settings in SQLite, with
 * every amount stored as whole cents. Receipt settings live as one JSON row in a key-value table,
 * and each sale stores a copy of them. checkout checks the cart against current product rows, then
 * writes the sale, its lines and the stock decrements in one transaction. receipt later rebuilds
 * the text only from stored rows. exportJson and restoreJson carry all four tables through one
 * tagged JSON document, and money and pesos convert between cents and displayed or typed amounts.
 */
package com.norsadex.minigrocery

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class StoreDb(private val context: Context) : SQLiteOpenHelper(context, "store.db", null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        // The CHECK constraints reject negative price, cost and stock in SQL itself, so a bad row
        // fails even if it bypasses save.
        db.execSQL("CREATE TABLE products(barcode TEXT PRIMARY KEY,name TEXT NOT NULL,price INTEGER NOT NULL CHECK(price>=0),cost INTEGER NOT NULL CHECK(cost>=0),stock INTEGER NOT NULL CHECK(stock>=0),low INTEGER NOT NULL DEFAULT 0,active INTEGER NOT NULL DEFAULT 1,tax_type TEXT NOT NULL DEFAULT 'VATABLE')")
        // receipt_settings holds a JSON copy of the settings at sale time, so later edits to the
        // store details leave old receipts as they were; sales from version 1 have NULL here.
        db.execSQL("CREATE TABLE sales(id INTEGER PRIMARY KEY AUTOINCREMENT,created_at INTEGER NOT NULL,total INTEGER NOT NULL,cash INTEGER NOT NULL,change_due INTEGER NOT NULL,receipt_settings TEXT)")
        // Name, unit price and tax type are copied into each line so that a receipt does not
        // change when the product is edited later.
        db.execSQL("CREATE TABLE sale_lines(id INTEGER PRIMARY KEY AUTOINCREMENT,sale_id INTEGER NOT NULL,barcode TEXT NOT NULL,name TEXT NOT NULL,qty INTEGER NOT NULL,unit_price INTEGER NOT NULL,line_total INTEGER NOT NULL,tax_type TEXT NOT NULL DEFAULT 'VATABLE',FOREIGN KEY(sale_id) REFERENCES sales(id))")
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, newVersion: Int) {
        // On version 1 data the column DEFAULT fills 'VATABLE' into existing rows, while old sales
        // keep NULL receipt_settings, which receipt handles.
        if (old < 2) {
            db.execSQL("ALTER TABLE products ADD COLUMN tax_type TEXT NOT NULL DEFAULT 'VATABLE'")
            db.execSQL("ALTER TABLE sale_lines ADD COLUMN tax_type TEXT NOT NULL DEFAULT 'VATABLE'")
            db.execSQL("ALTER TABLE sales ADD COLUMN receipt_settings TEXT")
            db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT NOT NULL)")
            // Carry the store name kept in the old preferences over into the receipt settings
            context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("store", null)?.takeIf { it.isNotBlank() }?.let {
                // A plain insert is enough because the settings table was created empty just
                // above.
                db.insert("settings", null, ContentValues().apply { put("key", "receipt"); put("value", ReceiptSettings(it).toJson().toString()) })
            }
        }
    }

    /**
     * When no 'receipt' row exists yet, the default ReceiptSettings is returned.
     */
    fun settings(): ReceiptSettings = readableDatabase.rawQuery("SELECT value FROM settings WHERE key='receipt'", null).use { if (it.moveToFirst()) ReceiptSettings.fromJson(it.getString(0)) else ReceiptSettings() }

    fun saveSettings(s: ReceiptSettings) {
        // A failed require throws IllegalArgumentException before anything is written; paper width
        // must be exactly 32 or 48.
        require(s.storeName.isNotBlank() && s.printerPort in 1..65535 && s.paperWidth in listOf(32, 48))
        // Because key is the primary key, REPLACE keeps a single 'receipt' row and overwrites it.
        writableDatabase.insertWithOnConflict("settings", null, ContentValues().apply { put("key", "receipt"); put("value", s.toJson().toString()) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun products(query: String = "", limit: Int = 500, offset: Int = 0): List<Product> {
        val result = mutableListOf<Product>()
        // Escaping makes % and _ match literally, e.g. "50%" becomes "%50\%%"; an empty query
        // gives "%%", which matches every row.
        val pattern = "%${query.replace("%", "\\%").replace("_", "\\_")}%"
        // Ordering by name gives the same order for LIMIT and OFFSET on each page.
        readableDatabase.rawQuery("SELECT barcode,name,price,cost,stock,low,active,tax_type FROM products WHERE barcode LIKE ? ESCAPE '\\' OR name LIKE ? ESCAPE '\\' ORDER BY name LIMIT ? OFFSET ?", arrayOf(pattern, pattern, limit.toString(), offset.toString())).use {
            while (it.moveToNext()) result += Product(it.getString(0), it.getString(1), it.getLong(2), it.getLong(3), it.getInt(4), it.getInt(5), it.getInt(6) == 1, it.getString(7))
        }
        return result
    }

    fun product(barcode: String): Product? = readableDatabase.rawQuery("SELECT barcode,name,price,cost,stock,low,active,tax_type FROM products WHERE barcode=?", arrayOf(barcode)).use {
        if (it.moveToFirst()) Product(it.getString(0), it.getString(1), it.getLong(2), it.getLong(3), it.getInt(4), it.getInt(5), it.getInt(6) == 1, it.getString(7)) else null
    }

    fun productCount(query: String = ""): Int {
        val pattern = "%${query.replace("%", "\\%").replace("_", "\\_")}%"
        // Uses the same pattern and WHERE as products so the count matches the paged results;
        // COUNT(*) always yields one row.
        return readableDatabase.rawQuery("SELECT COUNT(*) FROM products WHERE barcode LIKE ? ESCAPE '\\' OR name LIKE ? ESCAPE '\\'", arrayOf(pattern, pattern)).use { it.moveToFirst(); it.getInt(0) }
    }

    fun save(p: Product) {
        // Tax type must be one of the three codes that receipt sorts lines by.
        require(p.barcode.isNotBlank() && p.name.isNotBlank() && p.price >= 0 && p.cost >= 0 && p.stock >= 0 && p.low >= 0 && p.taxType in listOf("VATABLE", "VAT_EXEMPT", "ZERO_RATED"))
        // REPLACE on the barcode primary key makes save both an insert and an update.
        writableDatabase.insertWithOnConflict("products", null, ContentValues().apply {
            put("barcode", p.barcode); put("name", p.name); put("price", p.price); put("cost", p.cost)
            put("stock", p.stock); put("low", p.low); put("active", if (p.active) 1 else 0); put("tax_type", p.taxType)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns the id of the new sale row; any thrown exception leaves the database unchanged.
     */
    fun checkout(lines: List<CartLine>, cash: Long): Long {
        require(lines.isNotEmpty() && lines.all { it.qty > 0 })
        with(writableDatabase) {
            beginTransaction()
            try {
                // Prices come from the database, not the cart, e.g. 3 × 2500 plus 1 × 1000 gives
                // 8500 cents; addExact and multiplyExact throw on overflow, which rolls the sale
                // back.
                val total = lines.fold(0L) { sum, line ->
                    val p = product(line.product.barcode) ?: error("Product missing: ${line.product.barcode}")
                    require(p.active && p.stock >= line.qty) { "Insufficient stock: ${p.name}" }
                    Math.addExact(sum, Math.multiplyExact(p.price, line.qty.toLong()))
                }
                // Both values are in cents, so exact cash is allowed and gives zero change.
                require(cash >= total) { "Cash is less than total" }
                val saleId = insertOrThrow("sales", null, ContentValues().apply {
                    put("created_at", System.currentTimeMillis()); put("total", total); put("cash", cash)
                    put("change_due", cash - total); put("receipt_settings", settings().toJson().toString())
                })
                // Two lines for the same barcode, each qty 3 against stock 5, both pass the
                // earlier check, but the second guarded update matches no row and the check fails.
                lines.forEach { line ->
                    val p = product(line.product.barcode)!!
                    // Guarded decrement: fails if the stock changed since the check above
                    val changed = compileStatement("UPDATE products SET stock=stock-? WHERE barcode=? AND active=1 AND stock>=?").use {
                        it.bindLong(1, line.qty.toLong()); it.bindString(2, p.barcode); it.bindLong(3, line.qty.toLong()); it.executeUpdateDelete()
                    }
                    check(changed == 1) { "Stock changed: ${p.name}" }
                    insertOrThrow("sale_lines", null, ContentValues().apply {
                        put("sale_id", saleId); put("barcode", p.barcode); put("name", p.name); put("qty", line.qty)
                        put("unit_price", p.price); put("line_total", Math.multiplyExact(p.price, line.qty.toLong())); put("tax_type", p.taxType)
                    })
                }
                // Without this mark endTransaction rolls back; any require, check or error above
                // skips it.
                setTransactionSuccessful()
                return saleId
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Newest sales first, capped at 200, with the date in the device's default locale.
     */
    fun sales(): List<String> = mutableListOf<String>().apply {
        readableDatabase.rawQuery("SELECT id,created_at,total FROM sales ORDER BY id DESC LIMIT 200", null).use {
            while (it.moveToNext()) add("#${it.getLong(0)}  ${DateFormat.getDateTimeInstance().format(Date(it.getLong(1)))}  ₱${money(it.getLong(2))}")
        }
    }

    fun receipt(id: Long): String = StringBuilder().apply {
        readableDatabase.rawQuery("SELECT created_at,total,cash,change_due,receipt_settings FROM sales WHERE id=?", arrayOf(id.toString())).use {
            check(it.moveToFirst()) { "Sale not found" }
            // Sales written before version 2 have no snapshot, so the current settings are used
            // for them.
            val s = if (it.isNull(4)) settings() else ReceiptSettings.fromJson(it.getString(4))
            appendLine(s.storeName); listOf(s.address, s.contact, s.businessInfo).filter(String::isNotBlank).forEach { line -> appendLine(line) }
            appendLine(if (s.vatRegistered) "VAT SALES INVOICE" else "NON-VAT SALES INVOICE")
            appendLine("Receipt #$id"); appendLine(DateFormat.getDateTimeInstance().format(Date(it.getLong(0)))); appendLine("-------------------------------")
            var vatable = 0L; var exempt = 0L; var zero = 0L
            readableDatabase.rawQuery("SELECT name,qty,unit_price,line_total,tax_type FROM sale_lines WHERE sale_id=?", arrayOf(id.toString())).use { c ->
                while (c.moveToNext()) {
                    appendLine(c.getString(0)); appendLine("${c.getInt(1)} x PHP ${money(c.getLong(2))}    PHP ${money(c.getLong(3))}")
                    // Any code other than VAT_EXEMPT or ZERO_RATED is counted as vatable.
                    when (c.getString(4)) { "VAT_EXEMPT" -> exempt += c.getLong(3); "ZERO_RATED" -> zero += c.getLong(3); else -> vatable += c.getLong(3) }
                }
            }
            appendLine("-------------------------------"); appendLine("TOTAL PHP ${money(it.getLong(1))}")
            if (s.vatRegistered) {
                // VATable amounts include 12% VAT; net = gross * 100 / 112
                val net = BigDecimal(vatable).multiply(BigDecimal(100)).divide(BigDecimal(112), 0, RoundingMode.HALF_UP).longValueExact()
                appendLine("VATable Sales PHP ${money(net)}"); appendLine("VAT-Exempt Sales PHP ${money(exempt)}"); appendLine("Zero-Rated Sales PHP ${money(zero)}"); appendLine("VAT (12%) PHP ${money(vatable-net)}")
            } else appendLine("NON-VAT Sales PHP ${money(it.getLong(1))}")
            appendLine("CASH PHP ${money(it.getLong(2))}"); appendLine("CHANGE PHP ${money(it.getLong(3))}"); appendLine(s.footer)
        }
    }.toString()

    /**
     * The format tag is what restoreJson checks first; toString(2) indents the output by two
     * spaces.
     */
    fun exportJson(): String = JSONObject().put("format", "zyou-mini-pos-v2").apply {
        listOf("products", "sales", "sale_lines", "settings").forEach { table ->
            val array = JSONArray(); readableDatabase.rawQuery("SELECT * FROM $table", null).use {
                // Integers become Long, SQL NULL becomes JSONObject.NULL and every other type is
                // written as a string.
                while (it.moveToNext()) array.put(JSONObject().apply { for (i in 0 until it.columnCount) put(it.getColumnName(i), when (it.getType(i)) { Cursor.FIELD_TYPE_NULL -> JSONObject.NULL; Cursor.FIELD_TYPE_INTEGER -> it.getLong(i); else -> it.getString(i) }) })
            }
            put(table, array)
        }
    }.toString(2)

    fun restoreJson(json: String) {
        // Documents tagged v1 or v2 are both accepted.
        val root = JSONObject(json); require(root.getString("format") in listOf("zyou-mini-pos-v1", "zyou-mini-pos-v2"))
        with(writableDatabase) {
            beginTransaction()
            try {
                // Lines are deleted before sales and inserts run parents first, so sale_lines
                // never refers to a missing sale mid-restore.
                listOf("sale_lines", "sales", "products", "settings").forEach { delete(it, null, null) }
                listOf("products", "sales", "sale_lines", "settings").forEach { table ->
                    val array = root.optJSONArray(table) ?: JSONArray()
                    // LIMIT 0 reads the column names without fetching rows; any key not among them
                    // aborts the whole restore.
                    val columns = rawQuery("SELECT * FROM $table LIMIT 0", null).use { it.columnNames.toSet() }
                    for (i in 0 until array.length()) {
                        val row = array.getJSONObject(i)
                        insertOrThrow(table, null, ContentValues().apply {
                            // NULL values are skipped so the column default or NULL applies;
                            // doubles, booleans and nested values are rejected.
                            for (key in row.keys()) if (key !in columns) error("Invalid backup field") else when (val value = row.get(key)) {
                                is Int -> put(key, value); is Long -> put(key, value); is String -> put(key, value); JSONObject.NULL -> Unit
                                else -> error("Invalid backup field")
                            }
                        })
                    }
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }
}

/**
 * Locale.US fixes comma grouping and a dot decimal, e.g. 123456 cents gives "1,234.56".
 */
fun money(cents: Long): String {
    return String.format(Locale.US, "%,.2f", cents / 100.0)
}

/**
 * "12.5" becomes 1250 cents; "12.345" throws ArithmeticException and non-numeric text throws
 * NumberFormatException.
 */
fun pesos(input: String): Long {
    // RoundingMode.UNNECESSARY makes amounts with more than two decimal places fail
    val cents = BigDecimal(input.trim())
        .setScale(2, RoundingMode.UNNECESSARY)
        .movePointRight(2)
        .longValueExact()
    // Negative amounts are rejected with IllegalArgumentException.
    require(cents >= 0)
    return cents
}
