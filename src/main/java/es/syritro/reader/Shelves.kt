/*
 * Fetches reading lists, collections and their contents from one server on the IO dispatcher and
 * writes them into that server's store. refresh pages through reading lists 100 at a time, fetches
 * all collections in one call, then replaces the stored shelf snapshot. load fetches the series of
 * one collection (paged) or the items of one reading list and merges the result into a map keyed
 * by that id. Before writing, both functions stop on cancellation and throw if the server key is
 * no longer the active one, so results from a server that was switched away are not stored.
 */
package es.syritro.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object Shelves {
    suspend fun refresh(repo: Repository, key: String): Unit = withContext(Dispatchers.IO) {
        val api = repo.api(key)
        val lists = buildList {
            // Pages start at 1 and a page shorter than 100 ends the loop: 250 lists take pages 1
            // to 3 (100, 100, 50), while exactly 200 needs a third, empty page.
            var page = 1
            while (true) {
                val items = cancellableApiCall {
                    codec.decodeFromString<List<ServerShelf>>(api.text("api/ReadingList/lists?pageNumber=$page&pageSize=100", "{}"))
                }
                addAll(items)
                if (items.size < 100) break
                // The paging cap of 1,000 pages is enforced by require right after the increment,
                // which throws IllegalArgumentException.
                page++
                require(page <= 1_000)
            }
        }
        val collections = cancellableApiCall {
            codec.decodeFromString<List<ServerShelf>>(api.text("api/Collection"))
        }
        ensureActive()
        // The active server must still be the one the data was fetched from.
        check(repo.active()?.key == key)
        repo.store(key).update {
            // Keeps the first entry for any repeated id and stamps the refresh time in wall-clock
            // milliseconds.
            it.copy(serverShelves = it.serverShelves.copy(readingLists = lists.distinctBy(ServerShelf::id), collections = collections, refreshedAt = System.currentTimeMillis()))
        }
    }

    suspend fun load(repo: Repository, key: String, id: Int, collection: Boolean): Unit = withContext(Dispatchers.IO) {
        // Throws for zero or negative ids before any request is made.
        require(id > 0)
        val api = repo.api(key)
        if (collection) {
            val series = buildList {
                var page = 1
                while (true) {
                    val batch = cancellableApiCall {
                        codec.decodeFromString<List<Series>>(api.text("api/Series/series-by-collection?collectionId=$id&pageNumber=$page&pageSize=100"))
                    }
                    addAll(batch)
                    if (batch.size < 100) break
                    page++
                    require(page <= 1_000)
                }
            }
            ensureActive()
            // The active server must still be the one the data was fetched from.
            check(repo.active()?.key == key)
            repo.store(key).update {
                // Adds or replaces only this collection's entry, leaving other collections'
                // members as they were.
                it.copy(serverShelves = it.serverShelves.copy(members = it.serverShelves.members + (id to series.distinctBy(Series::id))))
            }
        } else {
            val items = cancellableApiCall {
                codec.decodeFromString<List<ServerListItem>>(api.text("api/ReadingList/items?readingListId=$id"))
            }.sortedBy(ServerListItem::order)
            ensureActive()
            // The active server must still be the one the data was fetched from.
            check(repo.active()?.key == key)
            repo.store(key).update {
                it.copy(serverShelves = it.serverShelves.copy(items = it.serverShelves.items + (id to items)))
            }
        }
    }
}
