/*
 * One page of component listings, with the token for the next page.
 */
package nbcp.http.model

class NexusComponentSearchResult {
    var items: List<NexusEntity>? = null
    var continuationToken: String? = null
}
