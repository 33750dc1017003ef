"""Writes the import graphs of a Python project folder and of its site packages as DOT files, jdeps style.

Usage: python DotsExporter.py -d <folder> -e <dots folder> -s <site_packages.json>

Each folder directly under -d (but venv, hidden folders and site packages) and each entry of the -s map
({module: package folder or module file}) is an archive, written to "<-e>/<archive>.dot":

    digraph "<archive>" {
        // Path: <archive folder or file>
       "<file>" -> "<file>";
       "<file>" -> "<file> (<other archive>)";
    }

Nodes are .py paths: a project folder's relative to -d ("proj/app/main.py"), a package's relative to the
folder holding it ("requests/api.py"). An edge means the file imports a module of the other file. Also
writes "<-e>/../data/imports.json" (module name to its file or package folder) for the AR exporter.
Files that do not parse are skipped with a note on stderr. Standard library only.
"""
import argparse
import ast
import json
import os
import sys


class Archive:
    def __init__(self, name, path, base):
        self.name = name
        self.path = path
        self.base = base
        self.edges = []

    def files(self, skipped):
        if os.path.isfile(self.path):
            return [self.path]
        found = []
        for folder, dirs, names in os.walk(self.path):
            dirs[:] = sorted(d for d in dirs if d != 'venv' and not d.startswith('.')
                             and os.path.join(folder, d) not in skipped)
            found += [os.path.join(folder, n) for n in sorted(names) if n.endswith('.py')]
        return found

    def node(self, file):
        return os.path.relpath(file, self.base)


def module_file(root, names):
    """The file of a module under root (__init__.py for a package), or None."""
    path = os.path.join(root, *names)
    if names and os.path.isfile(path + '.py'):
        return path + '.py'
    init = os.path.join(path, '__init__.py')
    return init if os.path.isfile(init) else None


def imported(tree):
    """(level, module name parts) of each module a file imports, its parent packages included."""
    for s in ast.walk(tree):
        if isinstance(s, ast.Import):
            for alias in s.names:
                parts = alias.name.split('.')
                for i in range(len(parts)):
                    yield 0, parts[:i + 1]
        elif isinstance(s, ast.ImportFrom):
            parts = s.module.split('.') if s.module else []
            for i in range(len(parts)):
                yield s.level, parts[:i + 1]
            for alias in s.names:
                if alias.name != '*':
                    yield s.level, parts + [alias.name]


class Exporter:
    def __init__(self, folder, sites):
        self.sites = sites
        self.archives = [Archive(m, p, os.path.dirname(p)) for m, p in sites.items()]
        for name in sorted(os.listdir(folder)):
            path = os.path.join(folder, name)
            if os.path.isdir(path) and name != 'venv' and not name.startswith('.') and path not in sites.values():
                self.archives.append(Archive(name, path, folder))

    def owner(self, file):
        inside = [a for a in self.archives if file == a.path or file.startswith(a.path + os.sep)]
        return max(inside, key=lambda a: len(a.path)) if inside else None

    def resolve(self, file, level, names):
        if level:
            base = os.path.dirname(file)
            for _ in range(level - 1):
                base = os.path.dirname(base)
            return module_file(base, names)
        top = os.path.dirname(file)
        while os.path.isfile(os.path.join(top, '__init__.py')):
            top = os.path.dirname(top)
        for root in (os.path.dirname(file), top):
            found = module_file(root, names)
            if found:
                return found
        site = self.sites.get(names[0])
        if site and os.path.isfile(site):
            return site if len(names) == 1 else None
        return module_file(site, names[1:]) if site else None

    def export(self):
        skipped = set(self.sites.values())
        for archive in self.archives:
            for file in archive.files(skipped):
                try:
                    with open(file, 'rb') as f:
                        tree = ast.parse(f.read(), filename=file)
                except (SyntaxError, ValueError) as e:
                    sys.stderr.write('Skipped %s: %s\n' % (file, e))
                    continue
                for level, names in imported(tree):
                    target = self.resolve(file, level, names)
                    other = self.owner(target) if target and target != file else None
                    if other is archive:
                        edge = (archive.node(file), other.node(target))
                    elif other:
                        edge = (archive.node(file), '%s (%s)' % (other.node(target), other.name))
                    else:
                        continue
                    if edge not in archive.edges:
                        archive.edges.append(edge)

    def write(self, folder):
        os.makedirs(folder, exist_ok=True)
        for archive in self.archives:
            lines = ['digraph "%s" {' % archive.name, '    // Path: %s' % archive.path]
            lines += ['   "%s" -> "%s";' % edge for edge in archive.edges]
            with open(os.path.join(folder, archive.name + '.dot'), 'w') as f:
                f.write('\n'.join(lines + ['}', '']))


def main():
    parser = argparse.ArgumentParser(description='Import graphs of a Python project and its site packages.')
    parser.add_argument('-d', required=True, help='folder holding the project')
    parser.add_argument('-e', required=True, help='folder to write the DOT files to')
    parser.add_argument('-s', help='JSON map of module names to package folders or module files')
    args = parser.parse_args()
    sites = {}
    if args.s:
        with open(args.s) as f:
            sites = {m: os.path.realpath(p) for m, p in json.load(f).items()}
    exporter = Exporter(os.path.realpath(args.d), sites)
    exporter.export()
    exporter.write(args.e)
    data = os.path.join(args.e, os.pardir, 'data')
    os.makedirs(data, exist_ok=True)
    with open(os.path.join(data, 'imports.json'), 'w') as f:
        json.dump(sites, f, indent=2)


if __name__ == '__main__':
    main()
