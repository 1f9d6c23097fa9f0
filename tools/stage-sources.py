#!/usr/bin/env python3
"""Copies src/main/java into target/build-src, leaving out the files and folders listed in
tools/pending-sources.txt (paths relative to src/main/java, one per line): the first commit's
files that do not compile yet. Each issue that makes a file compile takes its line out."""
import os
import shutil

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src", "main", "java")
OUT = os.path.join(ROOT, "target", "build-src")
LIST = os.path.join(ROOT, "tools", "pending-sources.txt")

pending = []
if os.path.exists(LIST):
    pending = [l.strip() for l in open(LIST) if l.strip() and not l.startswith("#")]


def left_out(rel):
    return any(rel == p or rel.startswith(p.rstrip("/") + "/") for p in pending)


if os.path.isdir(OUT):
    shutil.rmtree(OUT)
for dirpath, _, files in os.walk(SRC):
    for fn in files:
        rel = os.path.relpath(os.path.join(dirpath, fn), SRC)
        if left_out(rel):
            continue
        dst = os.path.join(OUT, rel)
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        shutil.copy2(os.path.join(dirpath, fn), dst)
