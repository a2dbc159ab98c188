#!/usr/bin/env python3
"""Keeps left-out.txt true. Run from the project's root.

  python3 .ci/left-out.py refresh       recompute the list from scratch: empty it, then compile and put
                                        every file with errors on it, until the build compiles
  python3 .ci/left-out.py try PATH...   compile with those files taken off the list (restored after)
                                        and print the errors

Each build starts from an empty target/classes, so classes of left-out files from an earlier build
can't hide a missing name."""
import os, re, subprocess, sys

ROOT = 'target/included-src/'
HEAD = ('# First-commit source files that the build leaves out for now (pom.xml copies src/main/java less these\n'
        '# to target/included-src and compiles that). One path a line, then the first missing name that keeps it\n'
        "# out; '(itself left out)' marks a name whose own file is on this list.\n")


def build():
    subprocess.run('rm -rf target/classes target/maven-status target/included-src', shell=True)
    return subprocess.run(['mvn', '-q', '-B', 'compile'], capture_output=True, text=True).stdout.splitlines()


def errors(out):
    """{file: [(message, following lines)]} for the compile errors in target/included-src."""
    here = re.escape(os.getcwd() + '/' + ROOT)
    kotlin = re.compile(r'^\[ERROR\] file://' + here + r'(\S+?):(\d+):(\d+) (.*)$')
    java = re.compile(r'^\[ERROR\] ' + here + r'(\S+?):\[(\d+),(\d+)\] (.*)$')
    found = {}
    for i, line in enumerate(out):
        m = kotlin.match(line) or java.match(line)
        if not m:
            continue
        path, row, col, msg = m.groups()
        if 'Unresolved reference' in msg:
            try:
                text = open(ROOT + path).read().splitlines()[int(row) - 1]
                word = re.match(r'[\w.]+', text[int(col) - 1:])
                if word and word.group(0) not in ('object', 'class', 'fun', 'val', 'var'):
                    msg = "Unresolved reference '%s'" % word.group(0).rstrip('.')
            except (OSError, IndexError):
                pass
        found.setdefault(path, []).append((msg, out[i + 1:i + 4]))
    return found


def missing_name(msg, following):
    for pattern in (r"Unresolved reference '([^']+)'", r'package (\S+) does not exist', r"Cannot access '([^']+)'"):
        m = re.search(pattern, msg)
        if m:
            return m.group(1)
    if 'cannot find symbol' in msg:
        for line in following:
            m = re.search(r'symbol:\s+\S+ (\S+)', line)
            if m:
                return m.group(1)
    return None


def listed():
    return [line.split()[0] for line in open('left-out.txt') if line.startswith('src/')]


def refresh():
    entries = {}
    open('left-out.txt', 'w').write(HEAD)
    while True:
        found = errors(build())
        if not found:
            break
        for path, errs in found.items():
            names = [missing_name(m, f) for m, f in errs]
            name = next((n for n in names if n), None)
            entries['src/main/java/' + path] = 'missing ' + name if name else errs[0][0][:150]
        write(entries)
        print(len(entries), 'left out', flush=True)
    names = {os.path.splitext(os.path.basename(p))[0] for p in entries}
    for path, reason in entries.items():
        m = re.match(r'missing (\S+)$', reason)
        if m and any(part in names for part in m.group(1).split('.')):
            entries[path] = reason + ' (itself left out)'
    write(entries)
    print('left out:', len(entries), 'files')


def write(entries):
    with open('left-out.txt', 'w') as f:
        f.write(HEAD)
        for path in sorted(entries):
            f.write(f'{path}  {entries[path]}\n')


def try_files(paths):
    saved = open('left-out.txt').read()
    try:
        open('left-out.txt', 'w').write(''.join(l for l in saved.splitlines(True) if l.split()[:1] and l.split()[0] not in paths or l.startswith('#')))
        out = build()
    finally:
        open('left-out.txt', 'w').write(saved)
    for path, errs in sorted(errors(out).items()):
        for msg, following in errs:
            print(f'{path}: {msg}')
    print('COMPILES' if not errors(out) else 'FAILED')


if __name__ == '__main__':
    if sys.argv[1:2] == ['refresh']:
        refresh()
    elif sys.argv[1:2] == ['try']:
        try_files(sys.argv[2:])
    else:
        sys.exit(__doc__)
