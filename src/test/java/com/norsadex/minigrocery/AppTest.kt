/*
 * Drives MainActivity under Robolectric the way a user would: it finds views by text or hint,
 * clicks them, and checks the title, the visible text, the latest toast and the rows in StoreDb.
 * Each test builds its activity lazily on first use, so it can prepare the database or preferences
 * beforehand. Licence calls go through LicenseManager and answer asynchronously, so those tests
 * poll the main looper for the resulting toast. Store screens are opened by calling their show
 * functions directly, which skips the home menu's licence check.
 */
package com.norsadex.minigrocery

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The jobs of shared/JOBS.md through MainActivity. The store screens are called directly, behind the licence
 * check; the licence calls go to the stand-in service that the README's test command starts.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).create() }
    private val activity by lazy { controller.get() }
    private val db by lazy { activity.db }

    /**
     * Lists the whole view tree depth first, root first, so searches meet views in screen order.
     */
    private fun views(v: View = activity.window.decorView): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts() = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun edit(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }
    private fun click(label: String) {
        val labels = views().filterIsInstance<TextView>()
        // An exact text match wins; otherwise the first label starting with the text and a space,
        // e.g. "#1" picks a history line beginning "#1 ".
        val view = labels.firstOrNull { it.text.toString() == label } ?: labels.first { it.text.startsWith("$label ") }
        // Walks up to the first view with a click listener, since home-menu rows listen on the row
        // rather than its label, and asserts that a listener ran.
        assertTrue(generateSequence<View>(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick())
    }
    private fun awaitToast(): String {
        val shown = ShadowToast.shownToastCount()
        // Polls up to 400 × 25 ms, about 10 seconds, idling the main looper each pass so replies
        // posted from background work can show their toast.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (ShadowToast.shownToastCount() > shown) return ShadowToast.getTextOfLatestToast(); Thread.sleep(25) }
        fail("no message shown"); return ""
    }
    /**
     * For actions that toast synchronously: one idle pass, then a new toast is required.
     */
    private fun afterToast(action: () -> Unit): String { val shown = ShadowToast.shownToastCount(); action(); shadowOf(Looper.getMainLooper()).idle(); assertTrue(ShadowToast.shownToastCount() > shown); return ShadowToast.getTextOfLatestToast() }
    /**
     * The preferences file these tests expect LicenseManager to keep its token and payment order
     * in.
     */
    private val licensePrefs get() = activity.getSharedPreferences("zy_license_v1", Context.MODE_PRIVATE)

    @Test fun homeMenuShowsRowsAndStoreRowsNeedALicence() {
        // With no saved token the menu shows "No active license", and a store row opens the
        // License screen instead.
        controller.start().resume().visible()
        val shown = views().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("New Sale", "Inventory", "Sales History", "Receipt & Printer Settings", "Backup & Restore", "License")))
        assertTrue(shown.any { it.startsWith("No active license") })
        click("Inventory")
        assertEquals("License", activity.title)
    }

    @Test fun startTrialShowsTheRefusalAndStaysInactive() {
        activity.showLicense()
        assertTrue(texts().contains(activity.license.deviceId))
        click("Start trial")
        // The trial answer is expected to be a refusal that leaves the licence inactive; Activate
        // with an empty key is refused before any request.
        assertTrue(awaitToast().contains("refused"))
        assertFalse(activity.license.active())
        assertEquals("Enter your license key", afterToast { click("Activate") })
    }

    @Test fun refusedRefreshRemovesTheSavedToken() {
        // A placeholder token is planted before the screen opens; a refused refresh must delete
        // it.
        licensePrefs.edit().putString("token", "payload.signature").commit()
        activity.showLicense()
        click("Refresh")
        awaitToast()
        assertFalse(licensePrefs.contains("token"))
    }

    @Test fun tokenWhoseSignatureDoesNotVerifyReadsInactive() {
        val now = System.currentTimeMillis()
        // Every payload claim fits this device and time window, so only the signature can make the
        // token fail.
        val payload = JSONObject().put("v", 1).put("aud", "com.norsadex.minigrocery").put("iss", "Acme Labs").put("device", activity.license.deviceId)
            .put("plan", "yearly").put("issuedAt", now).put("offlineUntil", now + 86_400_000L).put("expiresAt", now + 30 * 86_400_000L)
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        // The signature is 256 bytes of one repeated value, encoded like the payload, so the token
        // has the right shape but cannot verify.
        licensePrefs.edit().putString("token", Base64.encodeToString(payload.toString().toByteArray(), flags) + "." + Base64.encodeToString(ByteArray(256) { 7 }, flags)).commit()
        assertFalse(activity.license.active())
        assertTrue(activity.license.status().startsWith("No active license"))
    }

    @Test fun buyingAPlanKeepsItsOrderReference() {
        activity.showLicense()
        click("Buy monthly")
        awaitToast()
        val order = activity.license.paymentOrder()
        assertTrue(order.startsWith("ORD-"))
        // recreate builds a new activity instance, so the reference must come back from storage
        // rather than memory.
        controller.recreate()
        activity.showLicense()
        assertTrue(texts().contains("Payment reference: $order"))
    }

    @Test fun productSavedThroughTheFormIsFoundWithItsLowStockMark() {
        activity.showInventory()
        click("Add product")
        // Price 45.50 and cost 38 must be stored as 4550 and 3800 cents; stock 3 is at or below
        // the threshold 5, hence LOW STOCK.
        mapOf("Barcode" to "4800001", "Name" to "Corned Beef", "Price" to "45.50", "Cost" to "38", "Stock" to "3", "Low stock at" to "5").forEach { (hint, value) -> edit(hint).setText(value) }
        click("Save")
        assertEquals(Product("4800001", "Corned Beef", 4550, 3800, 3, 5, true), db.product("4800001"))
        db.save(Product("4800002", "Sardines", 2000, 1500, 20, 5, false))
        // A lower-case query still finds "Corned Beef"; the inactive Sardines product is left out
        // of that result but listed with INACTIVE when searched for.
        edit("Search").setText("corned")
        assertTrue(texts().contains("Corned Beef\n4800001 • ₱45.50 • Stock 3 • LOW STOCK"))
        assertFalse(texts().contains("Sardines"))
        edit("Search").setText("sard")
        assertTrue(texts().contains("Sardines\n4800002 • ₱20.00 • Stock 20 • INACTIVE"))
    }

    @Test fun badProductInputSavesNothing() {
        activity.showProduct(null)
        // Each bad value replaces the same key of a valid base map; "Low stock at" is not in the
        // base and keeps the form's "0", and the form stays filled between rounds.
        listOf(mapOf("Price" to "abc"), mapOf("Price" to "1.234"), mapOf("Name" to " "), mapOf("Stock" to "-1")).forEach { bad ->
            (mapOf("Barcode" to "1", "Name" to "Salt", "Price" to "10", "Cost" to "5", "Stock" to "1") + bad).forEach { (hint, value) -> edit(hint).setText(value) }
            assertTrue(afterToast { click("Save") }.startsWith("Check the product"))
        }
        // All four refusals must leave the store without products.
        assertEquals(0, db.productCount())
    }

    @Test fun pagingMovesThroughProductCount() {
        (1..55).forEach { db.save(Product("%03d".format(it), "Item %03d".format(it), 100, 50, 10, 1, true)) }
        activity.showInventory()
        assertTrue(texts().contains("1–50 of 55"))
        click("Next")
        // The second page starts at Item 051, so Item 050 must be absent.
        assertTrue(texts().contains("51–55 of 55") && texts().contains("Item 055") && !texts().contains("Item 050"))
        click("Previous")
        assertTrue(texts().contains("1–50 of 55"))
    }

    @Test fun scannedBarcodeReachesTheProductForm() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.showProduct(null)
        click("Scan")
        val camera = activity.camera!!
        // A 640x480 NV21 frame: the luminance plane holds the barcode, the chroma plane is grey
        val bars = MultiFormatWriter().encode("4006381333931", BarcodeFormat.EAN_13, 400, 120)
        // The first 640 × 480 bytes are luminance, holding the 400 × 120 barcode at x 120, y 180
        // with bars 0 and background -1 (255 unsigned); the rest is 128.
        val frame = ByteArray(640 * 480 * 3 / 2) { i -> if (i >= 640 * 480) 128.toByte() else { val x = i % 640 - 120; val y = i / 640 - 180; if (x in 0 until 400 && y in 0 until 120 && bars[x, y]) 0 else -1 } }
        // Hands the frame straight to the preview callback, which decodes it, closes the scanner
        // and fills the restored form.
        shadowOf(camera).invokePreviewCallback(frame)
        assertEquals("4006381333931", edit("Barcode").text.toString())
        assertTrue(shadowOf(camera).isReleased)
        assertNull(activity.camera)
    }

    private fun sellThroughTheScreen(cash: String) {
        db.save(Product("111", "Rice 1kg", 5500, 4000, 10, 2, true)); db.save(Product("222", "Eggs", 1000, 800, 5, 1, true))
        activity.showPos()
        // Rice and Eggs are added once each, then the first "+" (Rice's row) makes Rice 2: 2 ×
        // 55.00 + 10.00 = 120.00.
        edit("Barcode").setText("111"); click("Add"); edit("Barcode").setText("222"); click("Add"); click("+")
        edit("Cash").setText(cash)
    }

    @Test fun saleLowersStockOpensItsReceiptAndIsListedInHistory() {
        sellThroughTheScreen("200")
        click("Checkout")
        assertEquals("Receipt #1", activity.title)
        // With 200.00 cash the change is 80.00; default settings are not VAT registered, so the
        // whole total is NON-VAT.
        assertTrue(texts().contains("TOTAL PHP 120.00\nNON-VAT Sales PHP 120.00\nCASH PHP 200.00\nCHANGE PHP 80.00"))
        // Rice stock drops from 10 by the 2 sold.
        assertEquals(8, db.product("111")!!.stock)
        activity.showHistory()
        click("#1")
        assertEquals("Receipt #1", activity.title)
    }

    @Test fun shortCashKeepsCartAndStock() {
        sellThroughTheScreen("100")
        // 100.00 is short of 120.00, so checkout is refused with stock and cart unchanged.
        assertEquals("Cash is less than total", afterToast { click("Checkout") })
        assertEquals(10, db.product("111")!!.stock)
        assertTrue(texts().contains("Total ₱120.00"))
        // The first "−" takes Rice from 2 to 1, the second removes it, and the third removes Eggs,
        // leaving an empty cart.
        click("−"); click("−"); click("−")
        assertEquals("The cart is empty", afterToast { click("Checkout") })
    }

    @Test fun wifiPrintSendsResetTextAtPaperWidthAndCut() {
        // A loopback server socket on a free port receives the print job; a backlog of 1 suffices
        // for one connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            db.saveSettings(ReceiptSettings(printerIp = "127.0.0.1", printerPort = printer.localPort))
            db.save(Product("333", "Extra Large Family Size Laundry Soap", 9900, 8000, 4, 1, true))
            activity.showReceipt(db.checkout(listOf(CartLine(db.product("333")!!, 1)), 10000))
            click("Wi-Fi Print")
            printer.soTimeout = 10_000
            // The 10-second accept timeout bounds the wait for the send, which runs off the test
            // thread.
            val job = printer.accept().use { it.getInputStream().readBytes() }
            // Only the fixed two leading and seven trailing bytes are compared; the text between
            // them is read as ASCII.
            assertArrayEquals(byteArrayOf(27, 64), job.copyOfRange(0, 2))
            assertArrayEquals(byteArrayOf(10, 10, 10, 29, 86, 66, 0), job.copyOfRange(job.size - 7, job.size))
            val lines = String(job.copyOfRange(2, job.size - 7), Charsets.US_ASCII).lines()
            // The 36-character name breaks after 32 characters, "Extra Large Family Size Laundry "
            // keeping its trailing space, with "Soap" on the next line.
            assertTrue(lines.all { it.length <= 32 } && lines.containsAll(listOf("Extra Large Family Size Laundry ", "Soap")))
            assertTrue(awaitToast().startsWith("Print job sent to 127.0.0.1"))
        }
    }

    @Test fun vatRegisteredReceiptSplitsTheSales() {
        db.saveSettings(ReceiptSettings(vatRegistered = true))
        db.save(Product("1", "Soap", 11200, 9000, 5, 1, true)); db.save(Product("2", "Fish", 5000, 4000, 5, 1, true, "VAT_EXEMPT"))
        // Soap's 112.00 is VATable and includes VAT: 112.00 / 1.12 = 100.00 of sales plus 12.00
        // VAT; Fish's 50.00 is exempt.
        val receipt = db.receipt(db.checkout(listOf(CartLine(db.product("1")!!, 1), CartLine(db.product("2")!!, 1)), 20000))
        assertTrue(receipt.contains("VAT SALES INVOICE"))
        assertTrue(receipt.contains("VATable Sales PHP 100.00\nVAT-Exempt Sales PHP 50.00\nZero-Rated Sales PHP 0.00\nVAT (12%) PHP 12.00"))
    }

    @Test fun savedSettingsHeadTheNextReceiptAndABlankNameIsRefused() {
        activity.showSettings()
        edit("Store name").setText("Aling Nena Store"); edit("Address").setText("Quezon City"); edit("Printer IP").setText("127.0.0.1")
        // The first checkbox on this screen is VAT registered.
        views().filterIsInstance<CheckBox>().first().isChecked = true
        assertEquals("Settings saved", afterToast { click("Save") })
        db.save(Product("1", "Soap", 2000, 1000, 5, 1, true))
        // The receipt opens with the saved name and address, then the VAT heading the checkbox
        // switched on.
        assertTrue(db.receipt(db.checkout(listOf(CartLine(db.product("1")!!, 1)), 2000)).startsWith("Aling Nena Store\nQuezon City\nVAT SALES INVOICE"))
        activity.showSettings()
        edit("Store name").setText(" ")
        // A name of only spaces trims to empty and is refused; the stored settings must still
        // equal the first save.
        assertTrue(afterToast { click("Save") }.startsWith("Not saved"))
        assertEquals(ReceiptSettings("Aling Nena Store", "Quezon City", vatRegistered = true, printerIp = "127.0.0.1"), db.settings())
    }

    private fun pickFile(button: String, action: String, file: File) {
        click(button)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // Feeds the picker's answer back as if the file had been chosen, then confirms the restore
        // dialog when one is showing; export shows none.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ShadowAlertDialog.getLatestAlertDialog()?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun exportThenRestoreBringsBackProductsAndSales() {
        val file = File(activity.cacheDir, "backup.json")
        db.save(Product("1", "Soap", 2000, 1000, 5, 1, true))
        // Selling 2 of 5 leaves stock 3, which the restored product must show.
        val sale = db.checkout(listOf(CartLine(db.product("1")!!, 2)), 5000)
        activity.showBackup()
        pickFile("Export", Intent.ACTION_CREATE_DOCUMENT, file)
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast())
        // The three tables are emptied directly, so the rows can only come back from the file.
        listOf("sale_lines", "sales", "products").forEach { db.writableDatabase.delete(it, null, null) }
        pickFile("Restore", Intent.ACTION_OPEN_DOCUMENT, file)
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast())
        assertEquals(Product("1", "Soap", 2000, 1000, 3, 1, true), db.product("1"))
        assertTrue(db.receipt(sale).contains("Receipt #$sale"))
    }

    @Test fun backupWithAnUnknownFieldIsRefusedAndTheDataStays() {
        // A backup in the expected format but with an extra "owner" key on a product.
        val file = File(activity.cacheDir, "bad.json").apply { writeText("""{"format":"zyou-mini-pos-v2","products":[{"barcode":"9","name":"X","price":1,"cost":1,"stock":1,"owner":"x"}]}""") }
        db.save(Product("1", "Soap", 2000, 1000, 5, 1, true))
        activity.showBackup()
        pickFile("Restore", Intent.ACTION_OPEN_DOCUMENT, file)
        assertEquals("Restore failed: Invalid backup field", ShadowToast.getTextOfLatestToast())
        // The whole restore is refused: only the product saved before remains.
        assertEquals(listOf("1"), db.products().map { it.barcode })
    }

    @Test fun versionOneStoreOpensWithItsDataAndOldStoreName() {
        val context = RuntimeEnvironment.getApplication()
        // Builds the version-1 layout by hand: three tables, no tax column and no settings table,
        // with the version set to 1.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("store.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE products(barcode TEXT PRIMARY KEY,name TEXT NOT NULL,price INTEGER NOT NULL,cost INTEGER NOT NULL,stock INTEGER NOT NULL,low INTEGER NOT NULL DEFAULT 0,active INTEGER NOT NULL DEFAULT 1)")
            it.execSQL("CREATE TABLE sales(id INTEGER PRIMARY KEY AUTOINCREMENT,created_at INTEGER NOT NULL,total INTEGER NOT NULL,cash INTEGER NOT NULL,change_due INTEGER NOT NULL)")
            it.execSQL("CREATE TABLE sale_lines(id INTEGER PRIMARY KEY AUTOINCREMENT,sale_id INTEGER NOT NULL,barcode TEXT NOT NULL,name TEXT NOT NULL,qty INTEGER NOT NULL,unit_price INTEGER NOT NULL,line_total INTEGER NOT NULL)")
            it.execSQL("INSERT INTO products VALUES('1','Soap',2000,1000,5,1,1)")
            it.execSQL("INSERT INTO sales VALUES(1,0,2000,2000,0)")
            it.version = 1
        }
        // The old store name lives in preferences; opening StoreDb must carry it into settings and
        // the receipt header and give the product the VATABLE tax type.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("store", "Old Store").commit()
        StoreDb(context).use {
            assertEquals(Product("1", "Soap", 2000, 1000, 5, 1, true, "VATABLE"), it.product("1"))
            assertEquals("Old Store", it.settings().storeName)
            assertTrue(it.receipt(1).startsWith("Old Store\n"))
        }
    }
}
