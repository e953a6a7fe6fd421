#!/usr/bin/env python3
"""Stand-in for the Nexus repository REST calls that NexusClient makes, answering from a folder.

Each subfolder of --root is a repository: files in the Maven layout give maven2 assets, npm
tarballs (name/-/name-version.tgz) give npm assets. Start:
python3 stubs/nexus.py --port 8081 --root DIR [--auth "Basic ..."] [--page-size 10]
"""
import argparse, json, os, re
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

MAVEN = r"(?P<group>.+)/(?P<artifact>[^/]+)/(?P<folder>[^/]+)/(?P=artifact)-(?P<version>{})(?:-(?P<classifier>[^./]+))?\.(?P<ext>[^/]+)"


def asset(repo, path):
    """The asset of a file, or None for a file outside the Maven and npm layouts."""
    file = os.path.join(args.root, repo, path)
    entry = {"downloadUrl": f"http://127.0.0.1:{args.port}/repository/{repo}/{path}", "path": path, "repository": repo,
             "lastModified": datetime.fromtimestamp(os.path.getmtime(file), timezone.utc).isoformat(timespec="milliseconds")}
    npm = re.fullmatch(r"(?:@(?P<scope>[^/]+)/)?(?P<name>[^/]+)/-/(?P=name)-(?P<version>\d[^/]*)\.tgz", path)
    if npm:
        return dict(entry, format="npm", group=npm["scope"] or "", npm={"name": npm["name"], "version": npm["version"]})
    folder = path.split("/")[-2] if path.count("/") >= 3 else ""
    base = folder.removesuffix("-SNAPSHOT")
    version = re.escape(folder) if base == folder else re.escape(base) + r"-(?:SNAPSHOT|\d{8}\.\d{6}-\d+)"
    maven = re.fullmatch(MAVEN.format(version), path)
    if maven:
        return dict(entry, format="maven2", group=maven["group"].replace("/", "."), maven2={
            "extension": maven["ext"], "groupId": maven["group"].replace("/", "."), "artifactId": maven["artifact"],
            "version": maven["version"], "baseVersion": folder, "classifier": maven["classifier"] or ""})
    return None


def assets(repo):
    top = os.path.join(args.root, repo)
    if not repo or not os.path.isdir(top):
        raise LookupError(f"Repository not found: {repo}")
    paths = sorted(os.path.relpath(os.path.join(d, f), top).replace(os.sep, "/") for d, _, fs in os.walk(top) for f in fs)
    return [a for a in map(lambda p: asset(repo, p), paths) if a]


def coordinates(a):
    """The component name and version, and the search filters' values, of an asset."""
    entity = a.get("maven2") or a["npm"]
    name = entity.get("artifactId") or entity["name"]
    return name, entity["version"], {"name": name, **{"maven." + k: v for k, v in a.get("maven2", {}).items()}}


def page(items, query):
    start = int(query.get("continuationToken") or 0)
    end = start + args.page_size
    return {"items": items[start:end], "continuationToken": str(end) if end < len(items) else None}


def components(query):
    found = {}
    for a in assets(query.get("repository", "")):
        name, version, _ = coordinates(a)
        component = found.setdefault((a["group"], name, version), {
            "repository": a["repository"], "format": a["format"], "group": a["group"], "name": name,
            "version": version, "assets": []})
        component["assets"].append(a)
    return page(list(found.values()), query)


def search_assets(query):
    items = [a for a in assets(query.get("repository", ""))
             if all(coordinates(a)[2].get(k) == v for k, v in query.items() if k == "name" or k.startswith("maven."))]
    if query.get("sort") == "version":
        number = lambda v: [(0, int(p), "") if p.isdigit() else (1, 0, p) for p in re.split(r"[.\-]", v)]
        items.sort(key=lambda a: number(coordinates(a)[1]), reverse=query.get("direction") == "desc")
    return page(items, query)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        routes = {"/service/rest/v1/components": components, "/service/rest/v1/search/assets": search_assets}
        status, body, kind = 200, b"", "application/json"
        try:
            if args.auth and self.headers.get("Authorization") != args.auth:
                status = 401
            elif url.path in routes:
                body = json.dumps(routes[url.path](query)).encode()
            elif url.path.startswith("/repository/") and ".." not in url.path:
                with open(os.path.join(args.root, url.path[len("/repository/"):]), "rb") as f:
                    body, kind = f.read(), "application/octet-stream"
            else:
                status = 404
        except (LookupError, OSError) as e:
            status, body = 404, json.dumps({"message": str(e)}).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Nexus REST stand-in")
    parser.add_argument("--port", type=int, default=8081)
    parser.add_argument("--root", required=True, help="a folder holding one subfolder a repository")
    parser.add_argument("--auth", help="the Authorization header value every call must carry")
    parser.add_argument("--page-size", type=int, default=10)
    args = parser.parse_args()
    HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
