/*
 * Runs a single-activity point-of-sale app whose screens are view trees built in code and swapped
 * in with setContentView. Each show function builds one screen through screen(), reads or writes
 * StoreDb, and moves on by calling another show function. The home menu opens store screens only
 * while LicenseManager reports an active licence, and licence callbacks refresh the status label.
 * Scanning replaces the current screen with a camera preview, decodes frames with ZXing, restores
 * the saved screen and then hands the first code found to the callback given to scan.
 */
package com.norsadex.minigrocery

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.hardware.Camera
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var db: StoreDb
    lateinit var license: LicenseManager
    /**
     * The cart belongs to the activity, not to the New Sale screen, so its lines survive leaving
     * and reopening that screen; it is emptied only after a successful checkout.
     */
    private val cart = mutableListOf<CartLine>()
    /**
     * True only while the home menu is shown: screen() clears it and showHome sets it afterwards,
     * and onBackPressed uses it to choose between leaving the app and going home.
     */
    private var home = true
    /**
     * The ScrollView that screen() last set as content; openScanner copies it into asked so the
     * same view tree, with anything already typed, can be put back.
     */
    private var shown: View? = null
    /**
     * Whichever status label the home or License screen built last; licence callbacks update its
     * text even after another screen has replaced it.
     */
    private var status: TextView? = null
    /**
     * Non-null exactly while the scanner is open, which onBackPressed and closeScanner test.
     */
    var camera: Camera? = null
        private set
    private var asked: View? = null
    /**
     * Set by scan before the permission check, so the callback is still waiting when openScanner
     * runs from the permission result.
     */
    private var onScan: ((String) -> Unit)? = null

    override fun onCreate(state: Bundle?) { super.onCreate(state); db = StoreDb(this); license = LicenseManager(this); showHome() }
    /**
     * When a licence sync is due, each resume sends a refresh whose answer only updates the status
     * label; no message is shown.
     */
    override fun onResume() { super.onResume(); if (license.syncDue()) license.request("refresh") { _, _ -> status?.text = license.status() } }
    override fun onPause() { closeScanner(); super.onPause() }
    override fun onDestroy() { license.close(); db.close(); super.onDestroy() }
    /**
     * Back closes an open scanner first, returns to the home menu from any other screen, and only
     * on the home menu falls through to the default behaviour.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { when { camera != null -> closeScanner(); home -> super.onBackPressed(); else -> showHome() } }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    private fun text(s: String, size: Float = 16f) = TextView(this).apply { text = s; textSize = size; setPadding(0, 12, 0, 12) }
    private fun button(s: String, click: () -> Unit) = Button(this).apply { text = s; setOnClickListener { click() } }
    private fun field(hint: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply { this.hint = hint; setText(value); inputType = type }
    private fun logo() = ImageView(this).apply { setImageResource(R.drawable.zyou_software_logo) }
    private fun vertical(vararg views: View) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; views.forEach { addView(it) } }
    // Buttons and images keep their size; the other views share the rest of the row
    private fun row(vararg views: View) = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; views.forEach { if (it is Button || it is ImageView) addView(it) else addView(it, LinearLayout.LayoutParams(0, -2, 1f)) } }
    /**
     * Flattens caption–view pairs into one array of alternating small caption and view, e.g.
     * ("Name" to name) gives a "Name" label followed by name.
     */
    private fun labelled(vararg fields: Pair<String, View>) = fields.flatMap { listOf(text(it.first, 13f), it.second) }.toTypedArray()

    /**
     * Every screen passes through here; the returned list lets showHome append its menu rows after
     * the header views.
     */
    private fun screen(title: String, vararg views: View): LinearLayout {
        home = false; this.title = title
        val list = vertical(*views).apply { setPadding(32, 24, 32, 32) }
        setContentView(ScrollView(this).apply { addView(list) }.also { shown = it })
        return list
    }

    fun showHome() {
        screen("Mini Grocery", logo(), text(license.status()).also { status = it }).apply {
            listOf(Triple("New Sale", R.drawable.menu_cart, ::showPos), Triple("Inventory", R.drawable.menu_inventory, ::showInventory),
                Triple("Sales History", R.drawable.menu_history, ::showHistory), Triple("Receipt & Printer Settings", R.drawable.menu_printer, ::showSettings),
                Triple("Backup & Restore", R.drawable.menu_backup, ::showBackup), Triple("License", R.drawable.zyou_software_logo, ::showLicense)).forEach { (name, icon, open) ->
                addView(row(ImageView(context).apply { setImageResource(icon); layoutParams = LinearLayout.LayoutParams(56, 56) }, text(name, 18f).apply { setPadding(24, 28, 0, 28) },
                    ImageView(context).apply { setImageResource(R.drawable.menu_chevron) }).apply {
                    // Store screens open only while the licence is active
                    setOnClickListener { if (name == "License" || license.active()) open() else showLicense() }
                })
            }
        }
        // Must follow screen(), which has just set home to false.
        home = true
    }

    fun showLicense() {
        val key = field("License key")
        val order = text("")
        // Shows the saved payment order, or blank text when none is saved; runs on opening and
        // again after each payment answer.
        val reference = { order.text = license.paymentOrder().let { if (it.isEmpty()) "" else "Payment reference: $it" } }
        val done = { _: Boolean, message: String -> toast(message); status?.text = license.status() }
        // On success only the returned orderId is saved; the licence itself arrives later through
        // Refresh.
        val buy = { plan: String ->
            license.payment("payment", JSONObject().put("plan", plan)) { answer, error ->
                if (answer == null) toast(error) else { license.savePaymentOrder(answer.optString("orderId")); toast("Payment created. Pay with the reference shown, then tap Refresh.") }
                reference()
            }
        }
        // Activate refuses a blank key locally, before any request is sent.
        screen("License", logo(), text(license.status()).also { status = it }, text("Device ID: ${license.deviceId}").apply { setTextIsSelectable(true) }, order,
            button("Start trial") { license.request("trial", done = done) }, key,
            button("Activate") { key.value().let { if (it.isEmpty()) toast("Enter your license key") else license.request("activate", JSONObject().put("key", it), done) } },
            button("Refresh") { license.request("refresh", done = done) }, row(button("Buy monthly") { buy("monthly") }, button("Buy yearly") { buy("yearly") }))
        reference()
    }

    fun showInventory() {
        // Paging state shared by fill and the Previous/Next handlers; count is recounted on every
        // fill so the buttons follow the current search.
        var offset = 0; var count = 0
        val search = field("Search"); val list = vertical(); val page = text("")
        fun fill() {
            val query = search.value(); count = db.productCount(query)
            list.removeAllViews()
            db.products(query, PAGE, offset).forEach { p ->
                val marks = (if (p.stock <= p.low) " • LOW STOCK" else "") + (if (p.active) "" else " • INACTIVE")
                // A product is marked low when stock is at or below its threshold, e.g. stock 3
                // with low 5; tapping reloads it by barcode for the form.
                list.addView(text("${p.name}\n${p.barcode} • ₱${money(p.price)} • Stock ${p.stock}$marks").apply { setOnClickListener { showProduct(db.product(p.barcode)) } })
            }
            // A 1-based range clipped to the count: with 55 products and offset 50 it reads "51–55
            // of 55".
            page.text = if (count == 0) "No products" else "${offset + 1}–${minOf(offset + PAGE, count)} of $count"
        }
        // Next moves only while another page exists: with 55 products, 0 + 50 < 55 allows one step
        // and 50 + 50 < 55 does not.
        screen("Inventory", button("Add product") { showProduct(null) }, search, list, page,
            row(button("Previous") { if (offset > 0) { offset -= PAGE; fill() } }, button("Next") { if (offset + PAGE < count) { offset += PAGE; fill() } }))
        search.addTextChangedListener(object : TextWatcher {
            // Any change to the search text returns to the first page, since the old offset may
            // lie past the new result count.
            override fun afterTextChanged(s: Editable?) { offset = 0; fill() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        fill()
    }

    fun showProduct(p: Product?) {
        // Turns cents into the text the form edits, e.g. 4550 becomes "45.50"; a new product
        // (null) gets an empty field.
        val amount = { cents: Long? -> cents?.let { BigDecimal.valueOf(it, 2).toPlainString() } ?: "" }
        val barcode = field("Barcode", p?.barcode ?: ""); val name = field("Name", p?.name ?: "")
        val price = field("Price", amount(p?.price), DECIMAL); val cost = field("Cost", amount(p?.cost), DECIMAL)
        // A new product starts with an empty stock field, which fails toInt on save, and a
        // threshold of 0; NUMBER allows a minus sign, so negative values reach the save check.
        val stock = field("Stock", p?.stock?.toString() ?: "", NUMBER); val low = field("Low stock at", p?.low?.toString() ?: "0", NUMBER)
        val active = CheckBox(this).apply { text = "Active"; isChecked = p?.active ?: true }
        // indexOf gives -1 for a new product or an unknown tax type, which maxOf turns into the
        // first entry, VATABLE.
        val tax = Spinner(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, TAXES); setSelection(maxOf(0, TAXES.indexOf(p?.taxType))) }
        screen(if (p == null) "Add product" else "Edit product", *labelled("Barcode" to row(barcode, button("Scan") { scan { barcode.setText(it) } }), "Name" to name,
            "Price" to price, "Cost" to cost, "Stock" to stock, "Low stock at" to low, "Tax type" to tax), active,
            button("Save") {
                // Any exception from parsing the fields or from db.save ends in the one catch and
                // its single message.
                try {
                    db.save(Product(barcode.value(), name.value(), pesos(price.value()), pesos(cost.value()), stock.value().toInt(), low.value().toInt(), active.isChecked, tax.selectedItem as String))
                    toast("Product saved"); showInventory()
                } catch (_: Exception) { toast("Check the product: barcode and name are needed, amounts like 12.50, stock 0 or more") }
            })
    }

    fun showPos() {
        val code = field("Barcode"); val cash = field("Cash", type = DECIMAL); val lines = vertical(); val total = text("", 20f)
        fun fill() {
            lines.removeAllViews()
            // "−" removes the line when its quantity reaches 0 and "+" adds one; amounts are
            // cents, e.g. 2 × 5500 + 1 × 1000 = 12000, shown as ₱120.00.
            cart.toList().forEach { line ->
                lines.addView(row(text("${line.product.name}\n${line.qty} × ₱${money(line.product.price)} = ₱${money(line.product.price * line.qty)}"),
                    button("−") { if (--line.qty == 0) cart.remove(line); fill() }, button("+") { line.qty++; fill() }))
            }
            total.text = "Total ₱${money(cart.sumOf { it.product.price * it.qty })}"
        }
        // Refuses unknown or inactive products, raises the quantity of an existing line for the
        // same barcode, and clears the barcode field only on success.
        fun add(barcode: String) {
            val p = db.product(barcode.trim())
            if (p == null || !p.active) return toast("Unknown or inactive product: $barcode")
            val line = cart.find { it.product.barcode == p.barcode }
            if (line != null) line.qty++ else cart.add(CartLine(p, 1))
            code.setText(""); fill()
        }
        screen("New Sale", row(code, button("Add") { add(code.value()) }, button("Scan") { scan(::add) }), lines, total, text("Cash", 13f), cash,
            button("Checkout") {
                val paid = try { pesos(cash.value()) } catch (_: Exception) { return@button toast("Enter the cash received, like 100 or 100.50") }
                // The cart is cleared only once checkout returns a sale id, so a refused sale
                // keeps it; an empty cart gets a fixed message, otherwise the exception's own,
                // e.g. "Cash is less than total".
                try { val id = db.checkout(cart, paid); cart.clear(); showReceipt(id) } catch (e: Exception) { toast(if (cart.isEmpty()) "The cart is empty" else e.message ?: "Checkout failed") }
            })
        fill()
    }

    fun showReceipt(id: Long) {
        val receipt = db.receipt(id)
        screen("Receipt #$id", text(receipt, 14f).apply { typeface = Typeface.MONOSPACE },
            row(button("Print") { ReceiptPrinter.systemPrint(this, receipt, "Receipt #$id") }, button("Wi-Fi Print") { ReceiptPrinter.wifiPrint(this, db.settings(), receipt) { toast(it) } }))
    }

    fun showHistory() {
        val sales = db.sales()
        // A history line opens the receipt whose id is the text between its first '#' and the
        // following space.
        screen("Sales History", text(if (sales.isEmpty()) "No sales yet" else "Tap a sale to see its receipt", 13f),
            *sales.map { sale -> text(sale).apply { setOnClickListener { showReceipt(sale.substringAfter('#').substringBefore(' ').toLong()) } } }.toTypedArray())
    }

    fun showSettings() {
        val s = db.settings()
        val name = field("Store name", s.storeName); val address = field("Address", s.address); val contact = field("Contact", s.contact)
        val info = field("Business info", s.businessInfo); val footer = field("Footer", s.footer)
        val vat = CheckBox(this).apply { text = "VAT registered"; isChecked = s.vatRegistered }
        val ip = field("Printer IP", s.printerIp); val port = field("Port", s.printerPort.toString(), NUMBER); val width = field("Paper width", s.paperWidth.toString(), NUMBER)
        screen("Receipt & Printer Settings", *labelled("Store name" to name, "Address" to address, "Contact" to contact, "Business info" to info, "Footer" to footer), vat,
            *labelled("Printer IP" to ip, "Port" to port, "Paper width (32 or 48)" to width),
            button("Save") { SaveSettingsAction(this, name, address, contact, info, footer, vat, ip, port, width).invoke() })
    }

    fun showBackup() {
        // The suggested file name carries a yyyyMMdd-HHmm stamp formatted with Locale.US, so its
        // digits stay ASCII in any device locale; both results return to onActivityResult.
        screen("Backup & Restore", text("Export saves products, sales and settings to a file. Restore replaces all data with a backup."),
            button("Export") { startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE, "mini-grocery-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())}.json"), EXPORT) },
            button("Restore") { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"), RESTORE) })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // A cancelled picker returns no data, so it ends here before the result code is checked.
        val uri = data?.data ?: return
        if (result != RESULT_OK) return
        if (request == EXPORT) try { contentResolver.openOutputStream(uri)!!.use { it.write(db.exportJson().toByteArray()) }; toast("Backup saved") } catch (e: Exception) { toast("Backup failed: ${e.message}") }
        // Restore asks first and reads the file only after the user agrees; a failed read or
        // refused backup shows the exception message.
        if (request == RESTORE) AlertDialog.Builder(this).setTitle("Restore backup?").setMessage("All products, sales and settings will be replaced by the backup.").setNegativeButton("Cancel", null)
            .setPositiveButton("Restore") { _, _ ->
                try { db.restoreJson(contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }); toast("Backup restored") } catch (e: Exception) { toast("Restore failed: ${e.message}") }
            }.show()
    }

    fun scan(onResult: (String) -> Unit) {
        onScan = onResult
        // Without camera permission, the answer arrives in onRequestPermissionsResult under SCAN.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openScanner() else requestPermissions(arrayOf(Manifest.permission.CAMERA), SCAN)
    }

    override fun onRequestPermissionsResult(request: Int, permissions: Array<String>, results: IntArray) {
        // An empty results array, as for an interrupted request, counts as a refusal.
        if (request == SCAN) if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) openScanner() else toast("Camera permission is needed to scan barcodes")
    }

    private fun openScanner() {
        // Whether Camera.open throws or returns null, the current screen stays and only a message
        // is shown.
        val cam = runCatching { Camera.open() }.getOrNull() ?: return toast("No camera available")
        // Read once and used for every frame's luminance source.
        val size = cam.parameters.previewSize
        camera = cam; asked = shown
        // Each NV21 preview frame starts with its luminance plane, which is all the decoder reads
        cam.setPreviewCallback { data, _ ->
            val code = runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).text }.getOrNull()
            // closeScanner stops further frames and restores the saved screen before the callback
            // runs, so the result lands on that restored screen.
            if (code != null) { val done = onScan; closeScanner(); done?.invoke(code) }
        }
        val preview = SurfaceView(this).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                // The preview starts only once the surface exists; a failure here is swallowed,
                // leaving Cancel usable.
                override fun surfaceCreated(h: SurfaceHolder) { runCatching { cam.setPreviewDisplay(h); cam.startPreview() } }
                override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}
                override fun surfaceDestroyed(h: SurfaceHolder) {}
            })
        }
        setContentView(FrameLayout(this).apply {
            addView(preview); addView(ScannerOverlay(this@MainActivity))
            addView(button("Cancel") { closeScanner() }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        })
    }

    /**
     * Returns at once when no scanner is open, so onPause, back, Cancel and a decoded frame can
     * all call it.
     */
    private fun closeScanner() {
        val cam = camera ?: return
        camera = null
        // The callback is removed before the preview stops and the camera is released.
        cam.setPreviewCallback(null); cam.stopPreview(); cam.release()
        // Puts back the screen saved by openScanner, with any text already typed into its fields.
        asked?.let { setContentView(it) }
    }

    companion object {
        const val PAGE = 50
        private const val EXPORT = 1
        private const val RESTORE = 2
        private const val SCAN = 3
        private const val NUMBER = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        private const val DECIMAL = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        private val TAXES = listOf("VATABLE", "VAT_EXEMPT", "ZERO_RATED")

        // Saves the Receipt & Printer Settings fields that SaveSettingsAction captured, in its order
        fun saveSettings(a: MainActivity, name: EditText, address: EditText, contact: EditText, info: EditText, footer: EditText, vat: CheckBox, ip: EditText, port: EditText, width: EditText): Any? = try {
            // Non-numeric port or width fail toInt and reach the catch, as does any exception from
            // db.saveSettings, e.g. for a blank store name.
            a.db.saveSettings(ReceiptSettings(name.value(), address.value(), contact.value(), info.value(), footer.value(), vat.isChecked, ip.value(), port.value().toInt(), width.value().toInt()))
            a.toast("Settings saved")
        } catch (_: Exception) { a.toast("Not saved: a store name, a port from 1 to 65535 and a paper width of 32 or 48 are needed") }
    }
}

/**
 * Trims every value, so a field holding only spaces reads as empty.
 */
private fun EditText.value() = text.toString().trim()
