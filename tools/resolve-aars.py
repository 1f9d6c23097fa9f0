#!/usr/bin/env python3
"""Put Android AAR dependencies on a Maven compile class path.

Maven does not put .aar files on a class path, and androidx POMs (written by Gradle) use
strict ranges like [1.7.5], point from KMP "root" artifacts to their -android variants and
omit <type>aar</type>, so Maven's own resolver cannot be used on them directly.

This script:
  1. reads tools/android-deps.txt (groupId:artifactId:version per line),
  2. walks the androidx.* POMs itself (compile + runtime scope), keeping the highest
     version of each groupId:artifactId (Gradle's rule), fetching POMs and files with mvn,
  3. unpacks classes.jar (and libs/*.jar) out of every AAR,
  4. installs each as a plain jar  aarjar.<groupId>:<artifactId>:<version>  into the local
     Maven repo, and one pom  aarjar:android-deps:1.0  that depends on all of them plus the
     non-androidx libraries they need (guava, kotlinx-coroutines, ...), which Maven
     resolves the ordinary way.
pom.xml then only needs  aarjar:android-deps:1.0  (type pom).

Usage: python3 tools/resolve-aars.py   (needs python3 and mvn on PATH)
       M2_REPO=/some/repo python3 tools/resolve-aars.py   to use another local repo
       (then run mvn with -Dmaven.repo.local=/some/repo too)
"""
import os
import re
import shutil
import subprocess
import sys
import tempfile
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DEPS_FILE = os.path.join(ROOT, "tools", "android-deps.txt")
TEST_DEPS_FILE = os.path.join(ROOT, "tools", "android-test-deps.txt")
AAR_DIR = os.path.join(ROOT, "aar")
WORK = os.path.join(ROOT, "target", "aar-work")
LOCAL_REPO = os.environ.get("M2_REPO", os.path.expanduser("~/.m2/repository"))
AGG_GROUP, AGG_ARTIFACT, AGG_TEST_ARTIFACT, AGG_VERSION = "aarjar", "zallaro-android-deps", "zallaro-android-test-deps", "1.0"
# Provided by pom.xml itself (one Kotlin version for the whole build).
SKIP = re.compile(r"^org\.jetbrains\.kotlin:kotlin-(stdlib|stdlib-common|stdlib-jdk7|stdlib-jdk8|test.*|reflect)$")
NS = "{http://maven.apache.org/POM/4.0.0}"


def log(*a):
    print("[resolve-aars]", *a, file=sys.stderr, flush=True)


# ---------------------------------------------------------------- versions
def vkey(v):
    parts = re.split(r"[.\-]", v)
    key = []
    for p in parts:
        if p.isdigit():
            key.append((2, int(p), ""))
        else:
            q = p.lower()
            rank = {"alpha": -4, "a": -4, "beta": -3, "b": -3, "milestone": -2, "m": -2, "rc": -1, "cr": -1,
                    "snapshot": -5, "ga": 0, "final": 0, "release": 0}.get(re.sub(r"\d+$", "", q), -6 if q.startswith("dev") else 1)
            num = re.search(r"(\d+)$", q)
            key.append((rank, int(num.group(1)) if num else 0, q))
    # pad so that 1.0 == 1.0.0
    while key and key[-1] == (2, 0, ""):
        key.pop()
    return key


def newer(a, b):
    """True if version a > version b."""
    ka, kb = vkey(a), vkey(b)
    n = max(len(ka), len(kb))
    ka += [(2, 0, "")] * (n - len(ka))
    kb += [(2, 0, "")] * (n - len(kb))
    return ka > kb


def clean_version(v):
    v = v.strip()
    m = re.fullmatch(r"\[([^,\]]+)\]", v)  # [1.7.5]
    if m:
        return m.group(1)
    m = re.fullmatch(r"\[([^,\]]+),\s*\1\]", v)  # [1.7.5,1.7.5]
    if m:
        return m.group(1)
    m = re.fullmatch(r"[\[(]([^,]*),([^\])]*)[\])]", v)  # a range: take its lower bound or upper
    if m:
        return (m.group(1) or m.group(2)).strip()
    return v


# ---------------------------------------------------------------- mvn helpers
def repo_path(g, a, v, ext, classifier=None):
    name = f"{a}-{v}" + (f"-{classifier}" if classifier else "") + f".{ext}"
    return os.path.join(LOCAL_REPO, *g.split("."), a, v, name)


def mvn_resolve(items):
    """items: list of (g, a, v, type). Resolves them in one mvn run (no transitives).
    Returns the set of items that failed."""
    items = list(items)
    failed = set()
    while items:
        deps = "\n".join(
            f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>"
            f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
            for g, a, v, t in items)
        pom = f"""<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>aarjar</groupId><artifactId>fetch</artifactId><version>1</version><packaging>pom</packaging>
<dependencies>{deps}</dependencies></project>"""
        d = tempfile.mkdtemp(prefix="aarfetch")
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write(pom)
        cmd = ["mvn", "-B", "-q", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"]
        if "M2_REPO" in os.environ:
            cmd.insert(1, "-Dmaven.repo.local=" + LOCAL_REPO)
        p = subprocess.run(cmd,
                           stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        shutil.rmtree(d, ignore_errors=True)
        if p.returncode == 0:
            break
        out = p.stdout
        bad = set()
        for g, a, v, t in items:
            if re.search(rf"{re.escape(g)}:{re.escape(a)}:{re.escape(t)}:{re.escape(v)}\b", out) and \
                    re.search(r"(could not be resolved|Could not find artifact|Failure to find)", out):
                # Only blame items named in a failure line.
                for line in out.splitlines():
                    if f"{g}:{a}:{t}:{v}" in line and ("resolve" in line or "find" in line or "Failure" in line):
                        bad.add((g, a, v, t))
        if not bad:
            log("mvn failed for an unknown reason:\n" + out[-3000:])
            raise SystemExit(1)
        failed |= bad
        items = [i for i in items if i not in bad]
    return failed


# ---------------------------------------------------------------- POMs
def text(el, tag):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


def read_pom(g, a, v):
    path = repo_path(g, a, v, "pom")
    root = ET.parse(path).getroot()
    props = {"project.version": v, "project.groupId": g, "pom.version": v, "version": v}
    pe = root.find(NS + "properties")
    if pe is not None:
        for c in pe:
            props[c.tag.replace(NS, "")] = (c.text or "").strip()

    def sub(s):
        if s is None:
            return None
        return re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)

    managed = {}
    dm = root.find(NS + "dependencyManagement")
    if dm is not None:
        for d in dm.iter(NS + "dependency"):
            managed[(sub(text(d, "groupId")), sub(text(d, "artifactId")))] = sub(text(d, "version"))
    deps = []
    ds = root.find(NS + "dependencies")
    if ds is not None:
        for d in ds.findall(NS + "dependency"):
            dg, da = sub(text(d, "groupId")), sub(text(d, "artifactId"))
            dv = sub(text(d, "version")) or managed.get((dg, da))
            scope = text(d, "scope") or "compile"
            if scope not in ("compile", "runtime") or text(d, "optional") == "true":
                continue
            if dv is None or "${" in dv:
                log(f"  ! {g}:{a}:{v}: no version for {dg}:{da}, skipped")
                continue
            deps.append((dg, da, clean_version(dv), text(d, "type") or "jar"))
    return (text(root, "packaging") or "jar"), deps


def read_roots(path):
    roots = []
    for line in open(path):
        line = line.split("#", 1)[0].strip()
        if line:
            g, a, v = line.split(":")
            roots.append((g, a, v))
    return roots


def walk(roots, info):
    """Walks the androidx POMs from roots. Returns (chosen, external)."""
    chosen = {}      # (g,a) -> version            androidx.* artifacts walked here
    external = {}    # (g,a) -> version            other libraries, left to Maven
    queue = list(roots)
    for g, a, v in roots:
        if (g, a) not in chosen or newer(v, chosen[(g, a)]):
            chosen[(g, a)] = v
    seen = set()
    while queue:
        need = sorted({(g, a, v, "pom") for g, a, v in queue if (g, a, v) not in info
                       and not os.path.exists(repo_path(g, a, v, "pom"))})
        if need:
            log(f"fetching {len(need)} POMs")
            bad = mvn_resolve(need)
            for b in bad:
                log(f"  ! POM not found: {b[0]}:{b[1]}:{b[2]}")
        nxt = []
        for g, a, v in queue:
            if (g, a, v) in seen or chosen.get((g, a)) != v:
                continue
            seen.add((g, a, v))
            if (g, a, v) not in info:
                if not os.path.exists(repo_path(g, a, v, "pom")):
                    info[(g, a, v)] = ("missing", [])
                    continue
                info[(g, a, v)] = read_pom(g, a, v)
            for dg, da, dv, dt in info[(g, a, v)][1]:
                ga = f"{dg}:{da}"
                if SKIP.match(ga):
                    continue
                if not dg.startswith("androidx."):
                    if (dg, da) not in external or newer(dv, external[(dg, da)]):
                        external[(dg, da)] = dv
                    continue
                cands = [(dg, da)]
                # A KMP variant (collection-jvm 1.4.4) also lifts its root (collection 1.2.0 ->
                # 1.4.4), as Gradle's module metadata would; the root then points at the variant.
                m = re.fullmatch(r"(.+)-(android|jvm)", da)
                if m:
                    cands.append((dg, m.group(1)))
                for cg, ca in cands:
                    cur = chosen.get((cg, ca))
                    if (cg, ca) == (dg, da) and cur is None or cur is not None and newer(dv, cur):
                        chosen[(cg, ca)] = dv
                        nxt.append((cg, ca, dv))
        queue = nxt
    return chosen, external


def main():
    info = {}        # (g,a,v) -> (packaging, deps)
    main_roots = read_roots(DEPS_FILE)
    test_roots = read_roots(TEST_DEPS_FILE) if os.path.exists(TEST_DEPS_FILE) else []
    main_chosen, main_external = walk(main_roots, info)
    # The test class path is walked from main + test roots together, so that one version of
    # each artifact serves both (as on Gradle's test runtime class path).
    all_chosen, all_external = walk(main_roots + test_roots, info)
    for ga, v in sorted(main_chosen.items()):
        if all_chosen[ga] != v:
            log(f"  ! {ga[0]}:{ga[1]}: main wants {v}, test class path lifts it to {all_chosen[ga]}; using {all_chosen[ga]}")
    chosen = all_chosen
    external = all_external

    # Which artifacts carry classes?  A KMP root (e.g. foundation-layout) only points at its
    # -android / -jvm variant; a "pom" packaging has no file.
    files = []
    for (g, a), v in sorted(chosen.items()):
        pk, deps = info.get((g, a, v), ("missing", []))
        if pk in ("missing", "pom"):
            continue
        if any(dg == g and da in (a + "-android", a + "-jvm", a + "-desktop") for dg, da, _, _ in deps):
            continue
        files.append((g, a, v, "aar" if pk == "aar" else "jar"))
    log(f"{len(chosen)} androidx artifacts, {len(files)} with classes, {len(external)} other libraries")
    missing = [f for f in files if not os.path.exists(repo_path(f[0], f[1], f[2], f[3]))]
    bad = mvn_resolve(missing) if missing else set()
    for b in sorted(bad):
        # A packaging=aar POM sometimes ships a .jar, and the reverse.
        alt = (b[0], b[1], b[2], "jar" if b[3] == "aar" else "aar")
        if not mvn_resolve([alt]):
            files[files.index(b)] = alt
        else:
            log(f"  ! no file for {b[0]}:{b[1]}:{b[2]} ({b[3]}), skipped")
            files.remove(b)

    # Unpack and install.  Each AAR's res/, R.txt and AndroidManifest.xml go to aar/<g>__<a>-<v>/
    # (outside target/, so that `mvn clean` keeps them) for tools/build-res.py.
    if os.path.isdir(WORK):
        shutil.rmtree(WORK)
    os.makedirs(WORK)
    if os.path.isdir(AAR_DIR):
        shutil.rmtree(AAR_DIR)
    os.makedirs(AAR_DIR)
    installed = {"main": [], "test": []}
    aar_lines = []

    def install(jar, g, a, v, which):
        dst = repo_path("aarjar." + g, a, v, "jar")
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        shutil.copyfile(jar, dst)
        with open(repo_path("aarjar." + g, a, v, "pom"), "w") as f:
            f.write(f"""<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>aarjar.{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>
<description>classes.jar of {g}:{a}:{v}, made by tools/resolve-aars.py</description></project>
""")
        installed[which].append(("aarjar." + g, a, v))

    for g, a, v, t in files:
        which = "main" if (g, a) in main_chosen else "test"
        src = repo_path(g, a, v, t)
        if t == "jar":
            install(src, g, a, v, which)
            continue
        with zipfile.ZipFile(src) as z:
            names = z.namelist()
            out = os.path.join(WORK, f"{g}__{a}-{v}")
            os.makedirs(out)
            if "classes.jar" in names:
                z.extract("classes.jar", out)
                install(os.path.join(out, "classes.jar"), g, a, v, which)
            for n in names:
                if n.startswith("libs/") and n.endswith(".jar"):
                    z.extract(n, out)
                    install(os.path.join(out, n), g, a + "--" + os.path.basename(n)[:-4], v, which)
            keep = [n for n in names if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")]
            adir = os.path.join(AAR_DIR, f"{g}__{a}-{v}")
            for n in keep:
                z.extract(n, adir)
            aar_lines.append(f"{which} {g}:{a}:{v} {adir}")

    def aggregate(artifact, jars, ext):
        deps = "\n".join(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>"
                         for g, a, v in jars)
        deps += "\n" + "\n".join(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>"
                                 for (g, a), v in sorted(ext.items()))
        agg = repo_path(AGG_GROUP, artifact, AGG_VERSION, "pom")
        os.makedirs(os.path.dirname(agg), exist_ok=True)
        with open(agg, "w") as f:
            f.write(f"""<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>{AGG_GROUP}</groupId><artifactId>{artifact}</artifactId><version>{AGG_VERSION}</version>
<packaging>pom</packaging>
<description>Android dependencies of {ROOT} as plain jars; made by tools/resolve-aars.py</description>
<dependencies>
{deps}
</dependencies></project>
""")

    main_ext = {ga: all_external[ga] for ga in main_external}
    test_ext = {ga: v for ga, v in all_external.items() if ga not in main_external}
    aggregate(AGG_ARTIFACT, installed["main"], main_ext)
    aggregate(AGG_TEST_ARTIFACT, installed["test"], test_ext)
    with open(os.path.join(AAR_DIR, "resolved.txt"), "w") as f:
        for which in ("main", "test"):
            for g, a, v in installed[which]:
                f.write(f"{which} {g[len('aarjar.'):]}:{a}:{v}\n")
        for (g, a), v in sorted(main_ext.items()):
            f.write(f"main {g}:{a}:{v}  (jar, resolved by Maven)\n")
        for (g, a), v in sorted(test_ext.items()):
            f.write(f"test {g}:{a}:{v}  (jar, resolved by Maven)\n")
    with open(os.path.join(AAR_DIR, "aars.txt"), "w") as f:
        f.write("\n".join(aar_lines) + "\n")
    log(f"installed {len(installed['main'])}+{len(installed['test'])} jars and {AGG_GROUP}:{AGG_ARTIFACT}/{AGG_TEST_ARTIFACT}:{AGG_VERSION} into {LOCAL_REPO}")


if __name__ == "__main__":
    main()
