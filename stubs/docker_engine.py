#!/usr/bin/env python3
"""Stand-in for the Docker Engine API, for trying DockerClientApi where no Docker engine runs.

It keeps containers and images in memory and answers the calls DockerClientApi makes; it runs
nothing. Start: python3 stubs/docker_engine.py --port 2375 --image nginx:1.25 --image redis:7
"""
import argparse, fnmatch, hashlib, json, re, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

images, containers = {}, {}
networks = {}  # network name -> the last host number given on it


class Error(Exception):
    def __init__(self, status, message):
        self.status, self.message = status, message


def digest(text):
    return hashlib.sha256(text.encode()).hexdigest()


def now():
    return datetime.now(timezone.utc).isoformat()


def add_image(name):
    name = name if ":" in name.rsplit("/", 1)[-1] else name + ":latest"
    images[name] = {"Id": "sha256:" + digest(name), "RepoTags": [name], "Size": 1000 + len(name),
                    "Created": int(time.time()), "Config": {"Env": [], "Cmd": [], "WorkingDir": "", "Entrypoint": None}}


def find(items, key, kind):
    """An item by name (an image name may leave out ':latest'), id or unique id prefix."""
    hits = [i for i in items.values() if {key, key + ":latest"} & set(i.get("RepoTags") or [i.get("Name", "")[1:]])]
    if not hits and re.fullmatch(r"(sha256:)?[0-9a-f]+", key):
        hits = [i for i in items.values() if i["Id"].removeprefix("sha256:").startswith(key.removeprefix("sha256:"))]
    if len(hits) != 1:
        raise Error(404, f"No such {kind}: {key}")
    return hits[0]


def listed(c):
    state = c["State"]
    status = {"running": "Up", "exited": f"Exited ({state['ExitCode']})"}.get(state["Status"], "Created")
    return {"Id": c["Id"], "Names": [c["Name"]], "Image": c["Config"]["Image"], "ImageID": c["Image"],
            "Command": " ".join(c["Config"]["Cmd"]), "Created": c["_created"], "State": state["Status"],
            "Status": status, "HostConfig": {"NetworkMode": c["HostConfig"]["NetworkMode"]},
            "NetworkSettings": {"Networks": c["NetworkSettings"]["Networks"]}, "Mounts": c["Mounts"]}


def matches(c, filters):
    tests = {"name": lambda v: v in c["Name"], "status": lambda v: v == c["State"]["Status"],
             "ancestor": lambda v: v in (c["Image"], c["Image"][7:], c["Config"]["Image"])
                                   or v + ":latest" == c["Config"]["Image"]}
    return all(any(tests[k](v) for v in values) for k, values in filters.items() if k in tests)


def list_containers(query):
    filters = json.loads(query.get("filters", "{}") or "{}")
    show_all = query.get("all") in ("true", "1") or "status" in filters
    return 200, [listed(c) for c in containers.values()
                 if (show_all or c["State"]["Running"]) and matches(c, filters)]


def create(body):
    image = find(images, body.get("Image", ""), "image")
    cid = digest(f"{time.time_ns()}/{len(containers)}")
    host = body.get("HostConfig") or {}
    host["NetworkMode"] = host.get("NetworkMode") or "bridge"
    mounts = [dict(zip(("Source", "Destination", "Mode"), (b + "::").split(":")[:3]), Type="bind", Propagation="rprivate")
              for b in host.get("Binds") or []]
    for m in mounts:
        m["RW"] = m["Mode"] != "ro"
    containers[cid] = {
        "Id": cid, "Name": f"/container_{len(containers) + 1}", "Created": now(), "_created": int(time.time()),
        "Path": (body.get("Cmd") or [""])[0], "Args": (body.get("Cmd") or [])[1:], "Image": image["Id"],
        "State": {"Status": "created", "Running": False, "Paused": False, "Restarting": False, "OOMKilled": False,
                  "Dead": False, "Pid": 0, "ExitCode": 0, "Error": "", "StartedAt": "", "FinishedAt": ""},
        "Config": {"Image": body["Image"], "Env": body.get("Env") or [], "Cmd": body.get("Cmd") or [],
                   "Labels": body.get("Labels") or {}, "WorkingDir": body.get("WorkingDir") or ""},
        "HostConfig": host, "NetworkSettings": {"Networks": {}}, "Mounts": mounts}
    return 201, {"Id": cid, "Warnings": []}


def start(c):
    if c["State"]["Running"]:
        return 304, None
    mode = c["HostConfig"]["NetworkMode"]
    networks[mode] = networks.get(mode, 1) + 1
    subnet = f"172.{17 + list(networks).index(mode)}.0"
    address = f"{subnet}.{networks[mode]}"
    c["NetworkSettings"]["Networks"] = {mode: {
        "NetworkID": digest(mode), "EndpointID": digest(c["Id"] + address), "Gateway": subnet + ".1",
        "IPAddress": address, "IPPrefixLen": 16, "MacAddress": "02:42:" + ":".join(f"{int(p):02x}" for p in address.split("."))}}
    c["State"].update(Status="running", Running=True, Pid=1000 + len(containers), StartedAt=now())
    return 204, None


def kill(c):
    if not c["State"]["Running"]:
        raise Error(409, f"Container {c['Id']} is not running")
    c["State"].update(Status="exited", Running=False, Pid=0, ExitCode=137, FinishedAt=now())
    c["NetworkSettings"]["Networks"] = {}
    return 204, None


def remove(c, query):
    if c["State"]["Running"] and query.get("force") not in ("true", "1"):
        raise Error(409, f"You cannot remove a running container {c['Id']}. Stop the container before attempting removal or force remove")
    del containers[c["Id"]]
    return 204, None


def list_images(query):
    patterns = json.loads(query.get("filters", "{}") or "{}").get("reference", [])
    return 200, [{k: i[k] for k in ("Id", "RepoTags", "Size", "Created")} for i in images.values()
                 if not patterns or any(fnmatch.fnmatchcase(t if ":" in p else t.rsplit(":", 1)[0], p)
                                        for p in patterns for t in i["RepoTags"])]


def image_detail(i):
    created = datetime.fromtimestamp(i["Created"], timezone.utc).isoformat()
    return 200, dict(i, Created=created, Parent="", Comment="", Author="", DockerVersion="stub",
                     RootFS={"Type": "layers", "Layers": ["sha256:" + digest(i["Id"])]})


def delete_image(i):
    users = [c["Name"][1:] for c in containers.values() if c["Image"] == i["Id"]]
    if users:
        raise Error(409, f"conflict: unable to delete {i['Id'][7:19]} - image is being used by container {users[0]}")
    del images[i["RepoTags"][0]]
    return 200, [{"Untagged": t} for t in i["RepoTags"]] + [{"Deleted": i["Id"]}]


def route(method, path, query, body):
    container = lambda m: find(containers, m.group(1), "container")
    image = lambda m: find(images, m.group(1), "image")
    routes = [
        ("GET", r"/containers/json", lambda m: list_containers(query)),
        ("POST", r"/containers/create", lambda m: create(body)),
        ("POST", r"/containers/([^/]+)/start", lambda m: start(container(m))),
        ("POST", r"/containers/([^/]+)/kill", lambda m: kill(container(m))),
        ("GET", r"/containers/([^/]+)/json", lambda m: (200, {k: v for k, v in container(m).items() if k[0] != "_"})),
        ("DELETE", r"/containers/([^/]+)", lambda m: remove(container(m), query)),
        ("GET", r"/images/json", lambda m: list_images(query)),
        ("GET", r"/images/(.+)/json", lambda m: image_detail(image(m))),
        ("DELETE", r"/images/(.+)", lambda m: delete_image(image(m))),
    ]
    for verb, pattern, handle in routes:
        m = re.fullmatch(r"(?:/v[\d.]+)?" + pattern, path)
        if verb == method and m:
            return handle(m)
    raise Error(404, f"page not found: {method} {path}")


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            length = int(self.headers.get("Content-Length") or 0)
            status, data = route(self.command, unquote(url.path), query, json.loads(self.rfile.read(length) or "{}"))
        except Error as e:
            status, data = e.status, {"message": e.message}
        payload = b"" if data is None else json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    do_GET = do_POST = do_DELETE = answer


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Docker Engine API stand-in")
    parser.add_argument("--port", type=int, default=2375)
    parser.add_argument("--image", action="append", default=[], help="an image to hold, repeatable")
    args = parser.parse_args()
    for name in args.image:
        add_image(name)
    HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
