#!/usr/bin/env python3
"""Flatten an AndroidX (AAR) dependency graph for Maven.

Maven cannot resolve AndroidX POMs by itself: they pin exact ranges such as
[2.6.1,2.6.1] that conflict with each other, and they declare many AAR
dependencies without <type>aar</type>. This tool resolves the graph the way
Gradle does (highest requested version wins, POM dependencyManagement acts as
constraints, Kotlin-multiplatform root modules are followed to their -android /
-jvm module), then rewrites the region between the markers
  <!-- BEGIN flattened-deps -->  and  <!-- END flattened-deps -->
of pom.xml with one <dependency> per node, each with its type (aar or jar),
scope (compile, or test when reached only from test roots) and an exclusion of
everything (*:*), so Maven takes the list as it is.

Input: a roots file, one entry a line:
  group:artifact:version            main (compile) root
  test group:artifact:version       test root
  force group:artifact:version      use exactly this version (e.g. when a
                                    requested version is not served)
  drop group:artifact               never include this module
  bom group:artifact:version        a BOM whose versions act as constraints
                                    (raise a module that is in the graph)
Lines starting with # are comments.

POMs are fetched with Maven itself (dependency:resolve on a throw-away POM
listing them as <type>pom</type>), into the normal local repository.
Usage: tools/flatten-deps.py deps.txt pom.xml
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
from collections import defaultdict

NS = '{http://maven.apache.org/POM/4.0.0}'
LOCAL = os.environ.get('M2_REPO') or os.path.expanduser('~/.m2/repository')

# ---------------------------------------------------------------- versions
PRE = {'alpha': 1, 'a': 1, 'beta': 2, 'b': 2, 'milestone': 3, 'm': 3, 'rc': 4, 'cr': 4, 'dev': 0, 'snapshot': 5}

def vkey(v):
    out = []
    for tok in re.findall(r'\d+|[A-Za-z]+', v):
        if tok.isdigit():
            out.append((3, int(tok), ''))
        elif tok.lower() in PRE:
            out.append((1, PRE[tok.lower()], ''))
        elif tok.lower() in ('ga', 'final', 'release'):
            out.append((2, 0, ''))
        else:
            out.append((2, 1, tok.lower()))
    return out

def vcmp_key(v):
    k = vkey(v)
    return k + [(2, 0, '')] * (12 - len(k))

def vmax(vs):
    return max(vs, key=vcmp_key)

def from_range(v):
    """[1.7.6] -> 1.7.6 ; [1.0,2.0) -> 1.0 ; plain -> plain"""
    v = v.strip()
    if v and v[0] in '[(':
        inner = v[1:-1].split(',')
        lo = inner[0].strip()
        hi = inner[-1].strip() if len(inner) > 1 else lo
        return lo or hi
    return v

# ---------------------------------------------------------------- POMs
def pom_path(g, a, v):
    return f"{LOCAL}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

class Missing(Exception):
    pass

_poms = {}
SKIPBOMS = set()

def text(el, name):
    x = el.find(NS + name) if el is not None else None
    return x.text.strip() if x is not None and x.text else None

def interp(s, props):
    if s is None:
        return None
    for _ in range(10):
        n = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
        if n == s:
            break
        s = n
    return s

def parse_deps(parent_el, props):
    out = []
    if parent_el is None:
        return out
    for d in parent_el.findall(NS + 'dependency'):
        excl = set()
        ex = d.find(NS + 'exclusions')
        if ex is not None:
            for e in ex.findall(NS + 'exclusion'):
                excl.add((text(e, 'groupId'), text(e, 'artifactId')))
        out.append(dict(g=interp(text(d, 'groupId'), props), a=interp(text(d, 'artifactId'), props),
                        v=interp(text(d, 'version'), props), type=text(d, 'type'),
                        classifier=text(d, 'classifier'), scope=text(d, 'scope') or 'compile',
                        optional=(text(d, 'optional') == 'true'), excl=excl))
    return out

def load(g, a, v):
    key = (g, a, v)
    if key in _poms:
        return _poms[key]
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        raise Missing(key)
    root = ET.parse(p).getroot()
    if not root.tag.startswith(NS):  # POM without namespace
        for el in root.iter():
            if not el.tag.startswith('{'):
                el.tag = NS + el.tag
    par = root.find(NS + 'parent')
    props, dm, deps = {}, {}, []
    if par is not None:
        pp = load(text(par, 'groupId'), text(par, 'artifactId'), text(par, 'version'))
        props.update(pp['props'])
        dm.update(pp['dm'])
        deps.extend(pp['deps'])
    pe = root.find(NS + 'properties')
    if pe is not None:
        for c in pe:
            props[c.tag.replace(NS, '')] = (c.text or '').strip()
    props.update({'project.version': v, 'version': v, 'pom.version': v,
                  'project.groupId': g, 'groupId': g, 'project.artifactId': a})
    if par is not None:
        props['project.parent.version'] = text(par, 'version')
        props['project.parent.groupId'] = text(par, 'groupId')
    dme = root.find(NS + 'dependencyManagement')
    for d in parse_deps(dme.find(NS + 'dependencies') if dme is not None else None, props):
        if d['scope'] == 'import' and d['type'] == 'pom':
            if (d['g'], d['a'], from_range(d['v'])) in SKIPBOMS:
                continue
            bom = load(d['g'], d['a'], from_range(d['v']))
            for k, val in bom['dm'].items():
                dm.setdefault(k, val)
        else:
            dm[(d['g'], d['a'])] = d
    own = parse_deps(root.find(NS + 'dependencies'), props)
    for d in own:
        if not d['v'] and (d['g'], d['a']) in dm:
            d['v'] = dm[(d['g'], d['a'])]['v']
    deps = [d for d in deps if (d['g'], d['a']) not in {(o['g'], o['a']) for o in own}] + own
    info = dict(packaging=text(root, 'packaging') or 'jar', props=props, dm=dm, deps=deps)
    # Kotlin-multiplatform root module: its POM only points at the platform module.
    info['kmp_root'] = any(d['g'] == g and d['a'] in (a + '-android', a + '-jvm') for d in own)
    _poms[key] = info
    return info

def fetch(gavs):
    todo = sorted({x for x in gavs if not os.path.exists(pom_path(*x))})
    missing = set()
    while todo:
        with tempfile.TemporaryDirectory() as tmp:
            deps = ''.join(
                f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                '<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                '</exclusion></exclusions></dependency>' for g, a, v in todo)
            with open(os.path.join(tmp, 'pom.xml'), 'w') as f:
                f.write('<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId>'
                        '<artifactId>fetch-poms</artifactId><version>1</version>'
                        f'<dependencies>{deps}</dependencies></project>')
            cmd = ['mvn', '-B', '-q', '-f', os.path.join(tmp, 'pom.xml'), 'dependency:resolve']
            if os.environ.get('M2_REPO'):
                cmd.append('-Dmaven.repo.local=' + LOCAL)
            r = subprocess.run(cmd, capture_output=True, text=True)
        if r.returncode == 0:
            break
        bad = set()
        out = r.stdout + r.stderr
        for pat in (r'Could not find artifact ([^\s:]+):([^\s:]+):pom:([^\s]+)',
                    r'([^\s:]+):([^\s:]+):pom:([^\s]+) was not found'):
            for m in re.finditer(pat, out):
                bad.add((m.group(1), m.group(2), m.group(3)))
        # a todo POM whose own file arrived but whose parent/BOM is not served: keep the file
        # (the tool only reads what it needs; SKIPBOMS covers unserved import BOMs)
        left = [x for x in todo if x not in bad and not os.path.exists(pom_path(*x))]
        if not bad or len(left) == len(todo):
            sys.exit('maven failed fetching POMs:\n' + r.stdout[-3000:] + r.stderr[-3000:])
        missing |= {x for x in bad if x in set(todo)}
        todo = left
    return missing

# ---------------------------------------------------------------- resolve
def main():
    roots_file, pom_file = sys.argv[1], sys.argv[2]
    roots, forced, dropped, boms = [], {}, set(), []
    nodeps = set()
    for line in open(roots_file):
        line = line.split('#', 1)[0].strip()
        if not line:
            continue
        parts = line.split()
        kind, coord = (parts[0], parts[1]) if len(parts) == 2 else ('main', parts[0])
        c = coord.split(':')
        if kind == 'force':
            forced[(c[0], c[1])] = c[2]
        elif kind == 'drop':
            dropped.add((c[0], c[1]))
        elif kind == 'skipbom':
            SKIPBOMS.add((c[0], c[1], c[2]))
        elif kind == 'nodeps':
            roots.append(((c[0], c[1]), c[2], 'main'))
            nodeps.add((c[0], c[1]))
        elif kind == 'bom':
            boms.append((c[0], c[1], c[2]))
        else:
            roots.append(((c[0], c[1]), c[2], kind))
    selected, unavailable = {}, set()
    for it in range(50):
        req = defaultdict(set)
        cons = defaultdict(set)
        tags = defaultdict(set)
        types = defaultdict(set)
        parents = defaultdict(set)
        kmp = set()
        need = set()
        seen = set()
        stack = [(ga, v, tag, frozenset(), None, 'ROOT') for ga, v, tag in roots]
        for b in boms:
            try:
                for (cg, ca), c in load(*b)['dm'].items():
                    if c.get('v'):
                        cons[(cg, ca)].add(from_range(c['v']))
            except Missing as m:
                need.add(m.args[0])
        while stack:
            ga, vreq, tag, excl, dtype, frm = stack.pop()
            if ga in dropped or (ga[0], '*') in dropped:
                continue
            req[ga].add(vreq)
            parents[ga].add(frm)
            v = forced.get(ga) or selected.get(ga) or vreq
            if dtype:
                types[ga].add(dtype)
            if (ga, v, tag, excl) in seen:
                continue
            seen.add((ga, v, tag, excl))
            tags[ga].add(tag)
            try:
                info = load(ga[0], ga[1], v)
            except Missing as m:
                need.add(m.args[0])
                continue
            if info['kmp_root']:
                kmp.add((ga, v))
            types[ga].add('pkg:' + info['packaging'])
            for (cg, ca), c in info['dm'].items():
                if c.get('v') and c['scope'] != 'import':
                    cons[(cg, ca)].add(from_range(c['v']))
            for d in ([] if ga in nodeps else info['deps']):
                if d['optional'] or d['scope'] not in ('compile', 'runtime') or not d['v']:
                    continue
                dga = (d['g'], d['a'])
                if dga in excl or (d['g'], '*') in excl or ('*', '*') in excl:
                    continue
                stack.append((dga, from_range(d['v']), tag, excl | frozenset(d['excl']), d['type'],
                              f'{ga[0]}:{ga[1]}:{v}'))
        if need:
            miss = fetch(need) - unavailable
            if miss:
                unavailable |= miss
                msg = '\n'.join(f'  {g}:{a}:{v}  (wanted by {", ".join(sorted(parents[(g, a)]))})' for g, a, v in sorted(miss))
                sys.exit('These POMs are not served; add "force group:artifact:<served version>" lines:\n' + msg)
            continue
        new = {ga: vmax(req[ga] | cons[ga]) for ga in req}
        if new == selected:
            break
        selected = new
    else:
        sys.exit('no fixpoint')
    # ------------------------------------------------------------ emit
    lines = []
    report = []
    for ga in sorted(selected):
        v = forced.get(ga) or selected[ga]
        if (ga, v) in kmp:
            continue
        t = types[ga]
        if 'aar' in t or 'pkg:aar' in t:
            typ = 'aar'
        elif t <= {'pkg:pom'}:
            continue
        else:
            typ = 'jar'
        scope = 'compile' if 'main' in tags[ga] else 'test'
        lines.append(
            f'    <dependency><groupId>{ga[0]}</groupId><artifactId>{ga[1]}</artifactId><version>{v}</version>'
            + (f'<type>{typ}</type>' if typ != 'jar' else '')
            + (f'<scope>{scope}</scope>' if scope != 'compile' else '')
            + '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
        others = sorted(req[ga] - {v}, key=vcmp_key)
        report.append(f'{ga[0]}:{ga[1]}:{v} {typ} {scope}' + (f'  (also requested: {" ".join(others)})' if others else ''))
    src = open(pom_file).read()
    b, e = '<!-- BEGIN flattened-deps -->', '<!-- END flattened-deps -->'
    i, j = src.index(b) + len(b), src.index(e)
    src = src[:i] + '\n    <!-- written by tools/flatten-deps.py from deps.txt: do not edit by hand -->\n' + '\n'.join(lines) + '\n    ' + src[j:]
    open(pom_file, 'w').write(src)
    open(os.path.join(os.path.dirname(os.path.abspath(pom_file)), 'deps.lock'), 'w').write('\n'.join(report) + '\n')
    print(f'{len(lines)} dependencies written ({sum(1 for l in lines if "<type>aar" in l)} AARs); see deps.lock')

if __name__ == '__main__':
    main()
