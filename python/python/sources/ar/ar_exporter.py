"""Prints the abstract representation (AR) of one Python file as JSON, for PythonArParser.

Usage: python3 ar_exporter.py <file.py> [imports.json]

imports.json, when given and present, maps module names to their file or package folder,
e.g. {"requests": "/site-packages/requests"}; the folders holding them are searched for
imports before sys.path. A file that does not parse prints "SyntaxError: ..." on stderr and
exits with 1. Standard library only.

The cfg of each file, class and method is flat: branches and loops are inlined, calls inside
other expressions are first assigned to temporaries, and every other compound expression
becomes a COMPOSITE whose parts are only searched for names.
"""
import ast
import json
import os
import sys


class Exporter:

    def __init__(self, path, roots):
        self.path = path
        self.roots = roots
        self.temps = 0

    def node(self, kind, src, **fields):
        fields['node_type'] = kind
        fields['position'] = {'line': getattr(src, 'lineno', 0), 'column': getattr(src, 'col_offset', 0)}
        return fields

    def ident(self, name, src):
        return self.node('IDENTIFIER', src, name=name)

    def file(self, tree):
        decls = []
        cfg = self.block(tree.body, decls)
        name = os.path.splitext(os.path.basename(self.path))[0]
        return self.node('FILE', tree, name=name, filepath=self.path, cfg=cfg, declarations=decls)

    def block(self, stmts, decls):
        cfg = []
        for s in stmts:
            self.stmt(s, cfg, decls)
        return cfg

    def function(self, src, name, args, body, decorators):
        decls, cfg = [], []
        positional = args.posonlyargs + args.args
        defaults = list(zip(positional[len(positional) - len(args.defaults):], args.defaults))
        defaults += [(a, d) for a, d in zip(args.kwonlyargs, args.kw_defaults) if d is not None]
        for arg, default in defaults:
            value = self.expr(default, cfg, decls)
            cfg.append(self.node('DEFAULT_ASSIGNMENT', default, lhs=self.ident(arg.arg, arg), rhs=value))
        cfg += self.block(body, decls)
        static = any(isinstance(d, ast.Name) and d.id == 'staticmethod' for d in decorators)
        return self.node('METHOD', src, name=name, parameters=[a.arg for a in positional + args.kwonlyargs],
                         varargs=args.vararg.arg if args.vararg else None,
                         kwargs=args.kwarg.arg if args.kwarg else None,
                         staticMethod=static, cfg=cfg, declarations=decls)

    def stmt(self, s, cfg, decls):
        if isinstance(s, (ast.FunctionDef, ast.AsyncFunctionDef)):
            decls.append(self.function(s, s.name, s.args, s.body, s.decorator_list))
        elif isinstance(s, ast.ClassDef):
            bases = [self.expr(b, cfg, decls) for b in s.bases]
            inner = []
            body = self.block(s.body, inner)
            decls.append(self.node('CLASS', s, name=s.name, superClassExpressions=bases, cfg=body, declarations=inner))
        elif isinstance(s, ast.Assign):
            self.assign(s.targets, s.value, s, cfg, decls)
        elif isinstance(s, ast.AnnAssign) and s.value is not None:
            self.assign([s.target], s.value, s, cfg, decls)
        elif isinstance(s, ast.AugAssign):
            self.assign([s.target], ast.copy_location(ast.BinOp(s.target, s.op, s.value), s), s, cfg, decls)
        elif isinstance(s, ast.Expr):
            if not isinstance(s.value, ast.Constant):
                cfg.append(self.expr(s.value, cfg, decls))
        elif isinstance(s, ast.Return):
            value = self.expr(s.value, cfg, decls) if s.value is not None else self.literal(None, s)
            cfg.append(self.node('RETURN', s, expression=value))
        elif isinstance(s, (ast.If, ast.While, ast.Assert)):
            cfg.append(self.expr(s.test, cfg, decls))
            self.inline(s, cfg, decls)
        elif isinstance(s, (ast.For, ast.AsyncFor)):
            self.assign([s.target], s.iter, s, cfg, decls)
            self.inline(s, cfg, decls)
        elif isinstance(s, (ast.With, ast.AsyncWith)):
            for item in s.items:
                if item.optional_vars is not None:
                    self.assign([item.optional_vars], item.context_expr, s, cfg, decls)
                else:
                    cfg.append(self.expr(item.context_expr, cfg, decls))
            self.inline(s, cfg, decls)
        elif isinstance(s, ast.Raise) and s.exc is not None:
            cfg.append(self.expr(s.exc, cfg, decls))
        elif isinstance(s, (ast.Import, ast.ImportFrom)):
            self.imports(s, cfg)
        else:
            self.inline(s, cfg, decls)

    def inline(self, s, cfg, decls):
        """Appends the statements of every body of a compound statement (try, match, ...)."""
        for field in ('body', 'handlers', 'orelse', 'finalbody', 'cases'):
            for child in getattr(s, field, None) or []:
                if isinstance(child, ast.stmt):
                    self.stmt(child, cfg, decls)
                else:
                    cfg += self.block(child.body, decls)

    def assign(self, targets, value, src, cfg, decls):
        rhs = self.expr(value, cfg, decls)
        if len(targets) == 1 and isinstance(targets[0], (ast.Name, ast.Attribute, ast.Subscript)):
            self.store(targets[0], rhs, src, cfg, decls)
        else:
            temp = self.temp(rhs, src, cfg)
            for target in targets:
                self.store(target, temp, src, cfg, decls)

    def store(self, target, rhs, src, cfg, decls):
        if isinstance(target, ast.Name):
            lhs = self.ident(target.id, target)
        elif isinstance(target, ast.Attribute):
            lhs = self.node('MEMBER_EXPRESSION', target, object=self.expr(target.value, cfg, decls), member=target.attr)
        elif isinstance(target, (ast.Tuple, ast.List)):
            for element in target.elts:
                self.store(element, rhs, src, cfg, decls)
            return
        elif isinstance(target, ast.Starred):
            self.store(target.value, rhs, src, cfg, decls)
            return
        else:
            cfg.append(rhs)
            return
        cfg.append(self.node('ASSIGNMENT', src, lhs=lhs, rhs=rhs))

    def temp(self, rhs, src, cfg):
        self.temps += 1
        name = '$t%d' % self.temps
        cfg.append(self.node('ASSIGNMENT', src, lhs=self.ident(name, src), rhs=rhs))
        return self.ident(name, src)

    def expr(self, e, cfg, decls, composite=False):
        if isinstance(e, ast.Call):
            if composite:
                return self.temp(self.expr(e, cfg, decls), e, cfg)
            target = self.expr(e.func, cfg, decls)
            arguments, keywords = [], []
            for a in e.args:
                if isinstance(a, ast.Starred):
                    arguments.append(self.node('UNPACK_ARG', a, expression=self.expr(a.value, cfg, decls)))
                else:
                    arguments.append(self.expr(a, cfg, decls))
                keywords.append(None)
            for k in e.keywords:
                value = self.expr(k.value, cfg, decls)
                arguments.append(value if k.arg else self.node('UNPACK_ARG', k, expression=value))
                keywords.append(k.arg)
            return self.node('METHOD_INVOCATION', e, target=target, arguments=arguments, keywords=keywords)
        if isinstance(e, ast.Name):
            return self.ident(e.id, e)
        if isinstance(e, ast.Attribute):
            return self.node('MEMBER_EXPRESSION', e, object=self.expr(e.value, cfg, decls, composite), member=e.attr)
        if isinstance(e, ast.Constant):
            return self.literal(e.value, e)
        if isinstance(e, ast.Await):
            return self.expr(e.value, cfg, decls, composite)
        if isinstance(e, ast.NamedExpr):
            self.store(e.target, self.expr(e.value, cfg, decls), e, cfg, decls)
            return self.ident(e.target.id, e)
        if isinstance(e, ast.Lambda):
            name = 'lambda$%d_%d' % (e.lineno, e.col_offset)
            decls.append(self.function(e, name, e.args, [ast.copy_location(ast.Return(e.body), e.body)], []))
            return self.ident(name, e)
        return self.node('COMPOSITE', e, expressions=[self.expr(c, cfg, decls, True) for c in parts(e)])

    def literal(self, value, src):
        if isinstance(value, bool):
            kind = 'BOOL'
        elif value is None or value is Ellipsis:
            kind = 'NONE'
        elif isinstance(value, int):
            kind = 'INT'
        elif isinstance(value, (float, complex)):
            kind = 'FLOAT'
        else:
            kind = 'STR'
        return self.node('LITERAL', src, literalType=kind, value=None if value is None else str(value))

    def imports(self, s, cfg):
        if isinstance(s, ast.Import):
            for alias in s.names:
                if alias.asname:
                    self.bind(alias.asname, self.module(alias.name, 0, s), s, cfg)
                else:
                    top = alias.name.split('.')[0]
                    self.bind(top, self.module(top, 0, s), s, cfg)
                    if top != alias.name:
                        cfg.append(self.module(alias.name, 0, s))
            return
        module = s.module or ''
        for alias in s.names:
            if alias.name == '*':
                cfg.append(self.node('IMPORT_ALL', s, name=module, importedFilepath=self.find(module, s.level)))
                continue
            submodule = module + '.' + alias.name if module else alias.name
            if self.find(submodule, s.level):
                value = self.module(submodule, s.level, s)
            else:
                value = self.node('MEMBER_EXPRESSION', s, object=self.module(module, s.level, s), member=alias.name)
            self.bind(alias.asname or alias.name, value, s, cfg)

    def bind(self, name, value, src, cfg):
        cfg.append(self.node('ASSIGNMENT', src, lhs=self.ident(name, src), rhs=value))

    def module(self, name, level, src):
        return self.node('IMPORT', src, name='.' * level + name, importedFilepath=self.find(name, level))

    def find(self, name, level):
        """The file of a module (__init__.py for a package), or None."""
        if level:
            base = os.path.dirname(self.path)
            for _ in range(level - 1):
                base = os.path.dirname(base)
            roots = [base]
        else:
            roots = self.roots
        names = name.split('.') if name else []
        for root in roots:
            path = os.path.join(root, *names)
            if names and os.path.isfile(path + '.py'):
                return os.path.realpath(path + '.py')
            if os.path.isfile(os.path.join(path, '__init__.py')):
                return os.path.realpath(os.path.join(path, '__init__.py'))
        return None


def parts(e):
    """The expressions directly inside e, also those held by comprehensions and keywords."""
    for child in ast.iter_child_nodes(e):
        if isinstance(child, ast.expr):
            yield child
        elif not isinstance(child, (ast.expr_context, ast.operator, ast.boolop, ast.unaryop, ast.cmpop)):
            yield from parts(child)


def search_roots(path, imports_file):
    """The folder above the file's top package, the file's folder, the import map's folders, sys.path."""
    top = os.path.dirname(path)
    while os.path.isfile(os.path.join(top, '__init__.py')):
        top = os.path.dirname(top)
    roots = [top, os.path.dirname(path)]
    if imports_file and os.path.isfile(imports_file):
        with open(imports_file) as f:
            roots += [os.path.dirname(os.path.abspath(p).rstrip(os.sep)) for p in json.load(f).values()]
    return roots + [p for p in sys.path[1:] if p]


def main():
    path = os.path.realpath(sys.argv[1])
    with open(path, 'rb') as f:
        source = f.read()
    try:
        tree = ast.parse(source, filename=path)
    except SyntaxError as e:
        sys.exit('SyntaxError: %s (%s, line %s)' % (e.msg, path, e.lineno))
    exporter = Exporter(path, search_roots(path, sys.argv[2] if len(sys.argv) > 2 else None))
    print(json.dumps(exporter.file(tree)))


if __name__ == '__main__':
    main()
