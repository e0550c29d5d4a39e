// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.streamer.parser

import android.content.Context
import java.io.File
import java.net.URI
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.mediatype.MediaType
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Opens an EPUB zip: META-INF/container.xml → the OPF → manifest and spine as the reading order;
 * the table of contents from the EPUB 3 nav document, or else from the NCX.
 */
class DefaultPublicationParser(
    @Suppress("UNUSED_PARAMETER") context: Context,
    @Suppress("UNUSED_PARAMETER") httpClient: DefaultHttpClient,
    @Suppress("UNUSED_PARAMETER") assetRetriever: AssetRetriever,
    @Suppress("UNUSED_PARAMETER") pdfFactory: Any?,
    @Suppress("UNUSED_PARAMETER") additionalParsers: List<Any>,
) {
    /**
     * Only EPUB zips open here, and the constructor's arguments go unused. Readium's default
     * parser also opens other formats, such as PDF through the given PDF factory, and it uses the
     * additional parsers.
     */
    fun parse(asset: Asset): Try<Publication, Error> = try {
        ZipFile(asset.file).use { zip -> Try.success(parse(asset.file, zip)) }
    } catch (t: Throwable) {
        Try.failure(Error("不是有效的 EPUB：" + (t.message ?: t.javaClass.simpleName), t))
    }

    private fun xml(zip: ZipFile, path: String): Document {
        val e = zip.getEntry(path) ?: throw IllegalArgumentException("缺少 $path")
        val f = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        return zip.getInputStream(e).use { f.newDocumentBuilder().parse(it) }
    }

    private fun Element.children(local: String): List<Element> {
        val out = ArrayList<Element>()
        val nodes = childNodes
        for (i in 0 until nodes.length) {
            val n = nodes.item(i)
            if (n is Element && (n.localName ?: n.nodeName) == local) out.add(n)
        }
        return out
    }

    private fun Document.all(local: String): List<Element> {
        val nl = getElementsByTagNameNS("*", local)
        return (0 until nl.length).map { nl.item(it) as Element }
    }

    /** [href] relative to the zip path [base], as a zip path (fragment kept). */
    private fun resolve(base: String, href: String): String {
        val dir = base.substringBeforeLast('/', "")
        val r = URI(null, null, "/" + (if (dir.isEmpty()) "" else "$dir/"), null).resolve(URI(null, null, href.substringBefore('#'), null))
        val frag = href.substringAfter('#', "")
        return r.path.trimStart('/') + if (frag.isEmpty()) "" else "#$frag"
    }

    private fun parse(file: File, zip: ZipFile): Publication {
        val opfPath = xml(zip, "META-INF/container.xml").all("rootfile").firstOrNull()?.getAttribute("full-path")
            ?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("container.xml 没有 rootfile")
        val opf = xml(zip, opfPath)
        val items = opf.all("item").associateBy { it.getAttribute("id") }
        val readingOrder = opf.all("itemref").mapNotNull { ref ->
            val item = items[ref.getAttribute("idref")] ?: return@mapNotNull null
            Link(Url(resolve(opfPath, item.getAttribute("href")))!!, MediaType(item.getAttribute("media-type")))
        }
        if (readingOrder.isEmpty()) throw IllegalArgumentException("spine 为空")
        val nav = items.values.firstOrNull { it.getAttribute("properties").split(' ').contains("nav") }
        val ncx = opf.all("spine").firstOrNull()?.getAttribute("toc")?.let { items[it] }
            ?: items.values.firstOrNull { it.getAttribute("media-type") == "application/x-dtbncx+xml" }
        val toc = when {
            nav != null -> resolve(opfPath, nav.getAttribute("href")).let { p -> navToc(p, xml(zip, p)) }
            ncx != null -> resolve(opfPath, ncx.getAttribute("href")).let { p ->
                xml(zip, p).all("navMap").firstOrNull()?.let { ncxPoints(p, it) } ?: emptyList()
            }
            else -> emptyList()
        }
        // Of the OPF metadata, only the first title is read, whereas a Readium publication also
        // carries authors, languages and reading progression, among other metadata.
        val title = opf.all("title").firstOrNull()?.textContent?.trim()
        return Publication(file, title, readingOrder, toc)
    }

    private fun navToc(path: String, doc: Document): List<Link> {
        val navs = doc.all("nav")
        val nav = navs.firstOrNull { it.getAttributeNS("http://www.idpf.org/2007/ops", "type") == "toc" } ?: navs.firstOrNull()
        return nav?.children("ol")?.firstOrNull()?.let { navList(path, it) } ?: emptyList()
    }

    private fun navList(path: String, ol: Element): List<Link> = ol.children("li").mapNotNull { li ->
        val a = li.children("a").firstOrNull() ?: li.children("span").firstOrNull() ?: return@mapNotNull null
        val href = a.getAttribute("href")
        val children = li.children("ol").firstOrNull()?.let { navList(path, it) } ?: emptyList()
        Link(Url(if (href.isEmpty()) "#" else resolve(path, href))!!, null, a.textContent.trim().replace(Regex("\\s+"), " "), children)
    }

    private fun ncxPoints(path: String, parent: Element): List<Link> = parent.children("navPoint").map { p ->
        val label = p.children("navLabel").firstOrNull()?.textContent?.trim()
        val src = p.children("content").firstOrNull()?.getAttribute("src").orEmpty()
        Link(Url(resolve(path, src))!!, null, label, ncxPoints(path, p))
    }
}
