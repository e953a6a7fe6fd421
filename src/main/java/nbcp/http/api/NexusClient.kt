/*
 * Declares an HTTP client bound by the name "nexus" for two GET endpoints: listing one
 * repository's components, and searching its assets by Maven coordinates. Each call takes the
 * Authorization header value first and returns a page that carries a continuationToken.
 */
package nbcp.http.api

import nbcp.http.HttpClient
import nbcp.http.annotation.Get
import nbcp.http.annotation.RequestHeader
import nbcp.http.annotation.RequestParam
import nbcp.http.model.NexusAssetsSearchResult
import nbcp.http.model.NexusComponentSearchResult

@HttpClient("nexus")
interface NexusClient {
    /**
     * Pass null for the first page, then the previous result's continuationToken.
     */
    @Get("/service/rest/v1/components")
    fun getComponents(
            @RequestHeader("Authorization") auth: String,
            @RequestParam("repository") repository: String,
            @RequestParam("continuationToken") continuationToken: String?
    ): NexusComponentSearchResult

    /**
     * Unless the caller overrides them, results are sorted by version, descending.
     */
    @Get("/service/rest/v1/search/assets")
    fun searchAssets(@RequestHeader("Authorization") auth: String,
                     @RequestParam("repository") repository: String,
                     @RequestParam("name") name: String?,
                     @RequestParam("maven.groupId") groupId: String?,
                     @RequestParam("maven.artifactId") artifactId: String?,
                     @RequestParam("maven.baseVersion") baseVersion: String?,
                     @RequestParam("maven.extension") extension: String?,
                     @RequestParam("maven.classifier") classifier: String?,
                     @RequestParam("sort") sort: String? = "version",
                     @RequestParam("direction") direction: String? = "desc"): NexusAssetsSearchResult
}
