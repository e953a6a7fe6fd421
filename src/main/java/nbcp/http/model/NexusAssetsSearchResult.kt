/*
 * One page of asset search results, with the token for the next page.
 */
package nbcp.http.model

class NexusAssetsSearchResult {
    var items: List<NexusAssetEntity>? = null
    var continuationToken: String? = null
}
