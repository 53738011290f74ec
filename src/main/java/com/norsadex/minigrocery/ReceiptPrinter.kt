/*
 * Sends receipt text to a printer in one of two ways. One renders the text in an off-screen
 * WebView and hands it to the Android print framework. The other writes raw ESC/POS bytes over a
 * TCP socket on a worker thread. wifiPrint reports its outcome only through onResult.
 */
package com.norsadex.minigrocery

import android.app.Activity
import android.content.Context
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.InetSocketAddress
import java.net.Socket

object ReceiptPrinter {
    fun systemPrint(activity: Activity, text: String, title: String) {
        val web = WebView(activity)
        // & is escaped first, so the entities added for < and > are not escaped a second time.
        val html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        web.webViewClient = object : WebViewClient() {
            // Printing waits until the page has loaded, so the adapter prints the rendered
            // receipt.
            override fun onPageFinished(view: WebView?, url: String?) {
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                printManager.print(title, web.createPrintDocumentAdapter(title), null)
            }
        }
        web.loadDataWithBaseURL(null, "<html><head><meta name='viewport' content='width=device-width, initial-scale=1'><style>@page{size:80mm auto;margin:3mm}body{font-family:monospace;font-size:11px}pre{white-space:pre-wrap;word-wrap:break-word}</style></head><body><pre>$html</pre></body></html>", "text/html", "UTF-8", null)
    }

    fun wifiPrint(activity: Activity, settings: ReceiptSettings, text: String, onResult: (String) -> Unit) {
        val ip = settings.printerIp.trim()
        if (ip.isEmpty()) { onResult("Set printer IP in Receipt & Printer Settings first"); return }
        // These checks call onResult directly on the calling thread and open no socket.
        if (!ip.matches(Regex("[A-Za-z0-9.-]{1,253}")) || settings.printerPort !in 1..65535) {
            onResult("Invalid printer address or port"); return
        }
        Thread {
            val result = try {
                Socket().use { s ->
                    s.connect(InetSocketAddress(ip, settings.printerPort), 4000)
                    // The connect timeout above and this read timeout are both 4000 ms.
                    s.soTimeout = 4000
                    s.getOutputStream().use { out ->
                        // ESC @ resets the printer before the text
                        out.write(byteArrayOf(27, 64))
                        // US_ASCII encoding turns any character it cannot map into '?', so the
                        // peso sign and the multiplication sign are replaced with ASCII first.
                        val printable = text.replace("₱", "PHP ").replace("×", "x")
                        for (line in printable.lines()) {
                            // Example: at width 32, a 40-character line goes out as 32 characters
                            // and then 8, each ended by LF. An empty line yields no chunks. A
                            // width below 1 throws, and the catch reports it.
                            for (part in line.chunked(settings.paperWidth)) {
                                out.write(part.toByteArray(Charsets.US_ASCII)); out.write(10)
                            }
                        }
                        // Feed three lines, then GS V 66 0 cuts the paper
                        out.write(byteArrayOf(10, 10, 10, 29, 86, 66, 0))
                        out.flush()
                    }
                }
                "Print job sent to $ip. Check the paper output."
            } catch (e: Exception) {
                "Printer connection failed: ${e.message}. Check IP, port, Wi-Fi, and ESC/POS support."
            }
            // onResult always runs on the UI thread, whether the job succeeded or failed.
            activity.runOnUiThread { onResult(result) }
        }.start()
    }
}
