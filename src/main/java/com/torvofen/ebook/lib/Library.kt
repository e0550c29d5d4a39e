/*
 * Keeps an index of downloaded books as a JSON array in index.json, cached in memory after the
 * first load, with each book's file beside it named by id and format. Changes edit the cached list
 * and then rewrite the whole index. init must run before any other call, because dir is lateinit.
 */
package com.torvofen.ebook.lib

import android.content.Context

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/** 本地书库：下载的版本文件都在 filesDir/library 下，索引在 index.json。 */
object Library {

    data class LocalBook(
        val id: Int, val title: String, val author: String, val cover: String,
        val fmt: String, val size: Long, val addedAt: Long,
    )

    private lateinit var dir: File
    private var books: MutableList<LocalBook>? = null
    private val indexFile get() = File(dir, "index.json")

    fun init(ctx: Context) {
        dir = File(ctx.filesDir, "library").apply { mkdirs() }
    }

    @Synchronized
    private fun load(): MutableList<LocalBook> {
        // Once loaded, this same list is returned and changed in place, so the file is read once
        // per process.
        books?.let { return it }
        val list = mutableListOf<LocalBook>()
        // A missing or malformed index gives an empty list instead of an exception; a bad entry
        // ends parsing there but keeps the entries before it.
        runCatching {
            val arr = JSONArray(indexFile.readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(LocalBook(
                    o.getInt("id"), o.getString("title"), o.optString("author"),
                    o.optString("cover"), o.getString("fmt"), o.optLong("size"),
                    o.optLong("addedAt"),
                ))
            }
        }
        books = list
        return list
    }

    @Synchronized
    private fun persist() {
        val arr = JSONArray()
        load().forEach { b ->
            arr.put(JSONObject()
                .put("id", b.id).put("title", b.title).put("author", b.author)
                .put("cover", b.cover).put("fmt", b.fmt).put("size", b.size)
                .put("addedAt", b.addedAt))
        }
        runCatching { indexFile.writeText(arr.toString()) }
    }

    fun list(): List<LocalBook> = load().sortedByDescending { it.addedAt }

    fun get(id: Int): LocalBook? = load().firstOrNull { it.id == id }

    fun file(book: LocalBook): File = File(dir, "${book.id}.${book.fmt}")

    fun fileOf(id: Int, fmt: String) = File(dir, "$id.$fmt")

    /**
     * True only when the book is indexed and its file exists; an entry whose file was deleted from
     * outside reports false.
     */
    fun isDownloaded(id: Int): Boolean = get(id)?.let { file(it).exists() } == true

    @Synchronized
    fun put(book: LocalBook) {
        // Removing first keeps ids unique, so downloading a book again replaces its entry.
        load().removeAll { it.id == book.id }
        load().add(book)
        persist()
    }

    @Synchronized
    fun remove(id: Int) {
        get(id)?.let { file(it).delete() }
        load().removeAll { it.id == id }
        persist()
    }

    fun totalSize(): Long = load().filter { file(it).exists() }.sumOf { it.size }

    @Synchronized
    fun clear() {
        // This also deletes index.json, which persist then writes back as an empty array.
        dir.listFiles()?.forEach { it.delete() }
        load().clear()
        persist()
    }
}
