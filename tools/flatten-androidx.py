#!/usr/bin/env python3
"""Dev-time helper: resolve the androidx (AAR world) dependency graph the way Gradle
would (highest version wins, KMP root modules followed to their -android/-jvm
artifact) and write a flat, fully-excluded dependency list into pom.xml between
the markers <!-- BEGIN flat-androidx --> and <!-- END flat-androidx -->.

Maven's own resolver cannot do this: Gradle-published androidx POMs use strict
ranges like [1.7.8] that conflict, and list AAR deps without <type>aar</type>.

Usage: tools/flatten-androidx.py tools/androidx-roots.txt pom.xml
roots file lines:  main|test  group:artifact:version
Non-androidx deps met in the graph are emitted as ordinary deps (Maven resolves
their own transitive jars); versions listed in FORCE override the graph.
Fetches POMs with mvn (dependency:resolve on a throw-away pom), no other client.
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'
FLAT_GROUPS = ('androidx.', 'com.google.android.material', 'com.google.android.gms')
DROP = set()       # never emit these (e.g. kotlin-stdlib-common: metadata only in Kotlin 2)
EXTRA_LEAVES = {}  # non-androidx roots from the roots file
FORCE = {}   # filled from roots file lines "force g:a:v"

def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit(): out.append((2, int(p), ''))
        else:
            q = p.lower()
            rank = {'alpha': 0, 'a': 0, 'beta': 0.5, 'b': 0.5, 'rc': 0.8, 'cr': 0.8}.get(re.sub(r'\d+', '', q), 1)
            out.append((1, rank, q))
    # release > qualifier: pad with a "release" marker
    out.append((1.5, 0, ''))
    return out

def clean_version(v):
    v = v.strip()
    if v.startswith('[') or v.startswith('('):
        v = v.strip('[]()').split(',')[0].strip() or v.strip('[]()').split(',')[-1].strip()
    return v

def pom_path(g, a, v):
    return os.path.join(M2, g.replace('.', '/'), a, v, f'{a}-{v}.pom')

UNAVAILABLE = set()   # (g, a, v, ext) the registry here did not serve

def art_path(g, a, v, ext):
    return os.path.join(M2, g.replace('.', '/'), a, v, f'{a}-{v}.{ext}')

def _mvn_resolve(items):
    d = tempfile.mkdtemp()
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{ext}</type>'
        '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
        for g, a, v, ext in items)
    open(os.path.join(d, 'pom.xml'), 'w').write(
        '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        f'<groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
    return subprocess.run(['mvn', '-B', '-q', 'dependency:resolve'], cwd=d, capture_output=True, text=True).returncode == 0

def fetch(items):
    """items: (g, a, v, ext); fetch what is missing; remember what the registry refuses."""
    items = [x for x in items if not os.path.exists(art_path(*x)) and x not in UNAVAILABLE]
    if not items: return
    print('fetch', len(items), items[:3], file=sys.stderr, flush=True)
    if _mvn_resolve(items): return
    for x in items:
        if len(items) == 1 or not _mvn_resolve([x]):
            if not os.path.exists(art_path(*x)):
                UNAVAILABLE.add(x); print('  not served:', x, file=sys.stderr, flush=True)

def served_versions(g, a):
    meta = os.path.join(M2, g.replace('.', '/'), a, 'maven-metadata-central.xml')
    if not os.path.exists(meta):
        _mvn_resolve([(g, a, '[0,)', 'pom')])   # a range makes Maven fetch maven-metadata.xml
    if not os.path.exists(meta): return []
    return [v.text for v in ET.parse(meta).getroot().iter('version')]

def bump(g, a, v, ext):
    """next higher stable version whose pom (and artifact of type ext) is served"""
    cands = sorted((x for x in served_versions(g, a) if vkey(x) > vkey(v) and not re.search(r'alpha|beta|rc|dev', x)), key=vkey)
    for c in cands:
        items = [(g, a, c, 'pom')] + ([(g, a, c, ext)] if ext != 'pom' else [])
        fetch(items)
        if all(os.path.exists(art_path(*i)) for i in items):
            print(f'  bump {g}:{a} {v} -> {c}', file=sys.stderr, flush=True)
            return c
    raise SystemExit(f'no served version of {g}:{a} >= {v}')

def fetch_poms(gavs):
    fetch([(g, a, v, 'pom') for g, a, v in gavs])

def parse_pom(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        return None
    t = ET.parse(p).getroot()
    packaging = (t.findtext(NS + 'packaging') or 'jar').strip()
    # Gradle module-metadata "dependencyConstraints" are published as <dependencyManagement>:
    # they align sibling modules (e.g. all of androidx.lifecycle) to one version.
    cons = []
    for d in t.findall(f'{NS}dependencyManagement/{NS}dependencies/{NS}dependency'):
        dv = d.findtext(NS + 'version')
        if dv: cons.append((d.findtext(NS + 'groupId').strip(), d.findtext(NS + 'artifactId').strip(), clean_version(dv)))
    deps = []
    for d in t.findall(f'{NS}dependencies/{NS}dependency'):
        scope = (d.findtext(NS + 'scope') or 'compile').strip()
        if scope not in ('compile', 'runtime'): continue
        if (d.findtext(NS + 'optional') or 'false').strip() == 'true': continue
        dg, da = d.findtext(NS + 'groupId').strip(), d.findtext(NS + 'artifactId').strip()
        dv = d.findtext(NS + 'version')
        if dv is None: continue
        deps.append((dg, da, clean_version(dv), scope))
    return packaging, deps, cons

def is_flat(g): return g.startswith(FLAT_GROUPS)

def walk(roots, selected):
    """Gradle-like: highest version wins; repeat until no version changes."""
    while True:
        reach, leaf, info, need, changed, seen, constraints = {}, {}, {}, set(), False, set(), {}
        stack = [((g, a), kind) for kind, g, a, v in roots]
        while stack:
            ga, kind = stack.pop()
            if (ga, kind) in seen: continue
            seen.add((ga, kind))
            reach.setdefault(ga, set()).add(kind)
            v = FORCE.get(ga, selected[ga])
            pr = parse_pom(ga[0], ga[1], v)
            if pr is None:
                if (ga[0], ga[1], v, 'pom') in UNAVAILABLE:
                    selected[ga] = bump(ga[0], ga[1], v, 'pom'); changed = True
                    seen.discard((ga, kind)); stack.append((ga, kind))
                else:
                    need.add((ga[0], ga[1], v))
                continue
            info[ga] = pr
            for cg, ca, cv in pr[2]:
                if (cg, ca) not in constraints or vkey(cv) > vkey(constraints[(cg, ca)]): constraints[(cg, ca)] = cv
            for dg, da, dv, scope in pr[1]:
                dga = (dg, da)
                if not is_flat(dg):
                    old = leaf.get(dga)
                    kinds = old[1] if old else set()
                    kinds.add(kind)
                    leaf[dga] = (dv if not old or vkey(dv) > vkey(old[0]) else old[0], kinds)
                    continue
                if dga not in selected or vkey(dv) > vkey(selected[dga]):
                    selected[dga] = dv; changed = True
                stack.append((dga, kind))
        if need:
            fetch_poms(sorted(need)); continue
        for ga in reach:
            if ga in constraints and ga not in FORCE and vkey(constraints[ga]) > vkey(selected[ga]):
                selected[ga] = constraints[ga]; changed = True
        if not changed:
            return reach, leaf, info

def main(roots_file, pom_file):
    roots = []
    for line in open(roots_file):
        line = line.split('#')[0].strip()
        if not line: continue
        kind, gav = line.split()
        g, a, v = gav.split(':')
        if kind == 'force': FORCE[(g, a)] = v
        elif kind == 'drop': DROP.add((g, a))
        elif not is_flat(g): EXTRA_LEAVES[(g, a)] = (v, {kind})
        else: roots.append((kind, g, a, v))
    selected = {}
    for kind, g, a, v in roots:
        if (g, a) not in selected or vkey(v) > vkey(selected[(g, a)]): selected[(g, a)] = v
    while True:
        reach, leaf, info = walk(roots, selected)
        flat, report = [], []
        for ga in sorted(reach):
            g, a = ga
            v = FORCE.get(ga, selected[ga])
            packaging, deps, _ = info[ga]
            same_group = {d[1] for d in deps if d[0] == g}
            if a + '-android' in same_group or a + '-jvm' in same_group or packaging == 'pom':
                report.append(f'skip KMP root/pom {g}:{a}:{v}'); continue
            flat.append((g, a, v, 'aar' if packaging == 'aar' else 'jar', reach[ga]))
        fetch([(g, a, v, ext) for g, a, v, ext, k in flat])
        missing = [(g, a, v, ext) for g, a, v, ext, k in flat if (g, a, v, ext) in UNAVAILABLE]
        if not missing: break
        for g, a, v, ext in missing:
            selected[(g, a)] = bump(g, a, v, ext)
    def scope_of(kinds): return '' if 'main' in kinds else '<scope>test</scope>'
    excl = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
    lines = []
    for g, a, v, ext, kinds in flat:
        typ = '<type>aar</type>' if ext == 'aar' else ''
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{scope_of(kinds)}{excl}</dependency>')
    lines.append('    <!-- non-androidx deps met in the graph: Maven resolves their own transitive jars -->')
    for ga, (v, kinds) in EXTRA_LEAVES.items():
        if ga not in leaf or vkey(v) >= vkey(leaf[ga][0]): leaf[ga] = (v, kinds | leaf.get(ga, (v, set()))[1])
    for ga in sorted(leaf):
        if ga in DROP: continue
        v, kinds = leaf[ga]
        v = FORCE.get(ga, v)
        if ga == ('org.jetbrains.kotlin', 'kotlin-stdlib'):
            v = '${kotlin.version}'   # the pom's property; FORCE pins the same version
        lines.append(f'    <dependency><groupId>{ga[0]}</groupId><artifactId>{ga[1]}</artifactId><version>{v}</version>{scope_of(kinds)}</dependency>')
    text = open(pom_file).read()
    new = re.sub(r'(<!-- BEGIN flat-androidx -->).*?(\s*<!-- END flat-androidx -->)',
                 lambda m: m.group(1) + '\n' + '\n'.join(lines) + m.group(2), text, flags=re.S)
    open(pom_file, 'w').write(new)
    print('\n'.join(report))
    print(f'{len(lines)} flat dependencies written to {pom_file}')

if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
