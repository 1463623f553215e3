#!/usr/bin/env python3
"""Stages the sources that are built into one folder (kotlin-maven-plugin has no exclude filter).

Copies src/main/java and stubs/src (the stand-ins) to <out>, less what not-built.txt names: one
path a line, relative to src/main/java/app/jalmetra/, a folder ending in '/'; '#' starts a comment.
A file is copied only when it changed, and a staged file that is no longer wanted is removed.
Usage: stage-sources.py <basedir> <out>
"""
import filecmp, os, shutil, sys

base, out = sys.argv[1], sys.argv[2]
prefix = 'app/jalmetra/'
skip_files, skip_dirs = set(), []
with open(os.path.join(base, 'not-built.txt')) as f:
    for line in f:
        entry = line.split('#', 1)[0].strip()
        if entry.endswith('/'):
            skip_dirs.append(prefix + entry)
        elif entry:
            skip_files.add(prefix + entry)

wanted = {}
for root in ('src/main/java', 'stubs/src'):
    top = os.path.join(base, root)
    for d, _, files in os.walk(top):
        for name in files:
            src = os.path.join(d, name)
            rel = os.path.relpath(src, top).replace(os.sep, '/')
            if rel in skip_files or any(rel.startswith(s) for s in skip_dirs):
                continue
            wanted[rel] = src

for d, _, files in os.walk(out):
    for name in files:
        path = os.path.join(d, name)
        if os.path.relpath(path, out).replace(os.sep, '/') not in wanted:
            os.remove(path)
for rel, src in wanted.items():
    dst = os.path.join(out, rel)
    if os.path.exists(dst) and filecmp.cmp(src, dst, shallow=False):
        continue
    os.makedirs(os.path.dirname(dst), exist_ok=True)
    shutil.copyfile(src, dst)
print(f'stage-sources: {len(wanted)} files built ({len(skip_files)} files and {len(skip_dirs)} folders not yet)')
