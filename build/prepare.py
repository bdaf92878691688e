#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for here (called by pom.xml).

sources <target> <src> <excludes>: links the Kotlin/Java files of <src> into <target>/kt-src,
    leaving out the files that do not compile yet (the pom's list, one path a line).
resources <target> <basedir> <framework-res.apk>: unpacks the AARs that Maven copied to
    <target>/aars/{main,all}: classes into <target>/classes (main) or <target>/test-classes
    (test only); runs aapt over the app's res and the AARs' res, which writes R.java for every
    package and the resource APK; writes the test_config.properties Robolectric reads.
"""
import os, re, shutil, subprocess, sys, zipfile

def sources(target, src, excludes):
    out = os.path.join(target, 'kt-src')
    shutil.rmtree(out, ignore_errors=True)
    skip = {l.strip() for l in excludes.splitlines() if l.strip()}
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if rel in skip or not f.endswith(('.kt', '.java')):
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(os.path.abspath(os.path.join(root, f)), dst)

def fix_values(text):
    """The four things aapt v1 refuses in the AARs' values XML."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    def styleable(m):
        seen, lines = set(), []
        for line in m.group(0).split('\n'):
            a = re.search(r'<attr\b[^>]*\bname="([^"]+)"', line)
            if a:
                if a.group(1) in seen or a.group(1) == 'android:lStar':
                    continue
                seen.add(a.group(1))
                if a.group(1).startswith('android:'):
                    line = re.sub(r'\s+format="[^"]*"', '', line)
            lines.append(line)
        return '\n'.join(lines)
    return re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, text, flags=re.S)

def resources(target, basedir, framework):
    aars = os.path.join(target, 'aars')
    main = set(os.listdir(os.path.join(aars, 'main')))
    res_dirs, packages = [], []
    for name in sorted(os.listdir(os.path.join(aars, 'all'))):
        out = os.path.join(target, 'classes' if name in main else 'test-classes')
        unpacked = os.path.join(aars, 'unpacked', name[:-4])
        with zipfile.ZipFile(os.path.join(aars, 'all', name)) as z:
            z.extractall(unpacked)
        libs = os.path.join(unpacked, 'libs')
        jars = [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
        for jar in [os.path.join(unpacked, 'classes.jar')] + jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(out, [n for n in z.namelist() if not n.endswith('module-info.class')])
        res = os.path.join(unpacked, 'res')
        manifest = open(os.path.join(unpacked, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        # The old support library's resources clash with AndroidX appcompat: classes only.
        if name.startswith('com.android.support') or not os.path.isdir(res) or not os.listdir(res):
            continue
        for root, _, files in os.walk(res):
            for f in files:
                if os.path.basename(root).startswith('values') and f.endswith('.xml'):
                    p = os.path.join(root, f)
                    text = open(p, encoding='utf-8').read()
                    open(p, 'w', encoding='utf-8').write(fix_values(text))
        res_dirs.append(res)
        packages.append(package)
    manifest = open(os.path.join(basedir, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
    app_package = re.search(r'package="([^"]+)"', manifest).group(1)
    merged = os.path.join(target, 'AndroidManifest.xml')
    open(merged, 'w', encoding='utf-8').write(manifest.replace('${applicationId}', app_package))
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '-M', merged, '-S', os.path.join(basedir, 'src/main/res')]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['--auto-add-overlay', '-I', framework, '-J', gen, '-F', apk,
            '--extra-packages', ':'.join(p for p in dict.fromkeys(packages) if p != app_package)]
    subprocess.run(cmd, check=True)
    for root, _, files in os.walk(gen):
        for f in files:
            p = os.path.join(root, f)
            text = open(p, encoding='utf-8').read()
            # androidx.core reads android:lStar's index, which API 29's framework lacks.
            m = re.search(r'public static final int ColorStateListItem_lStar=(\d+);', text)
            if m:
                text = text.replace(m.group(0), m.group(0) +
                    f'\n        public static final int ColorStateListItem_android_lStar={m.group(1)};')
                open(p, 'w', encoding='utf-8').write(text)
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, 'test_config.properties'), 'w').write(
        f'android_merged_manifest={merged}\nandroid_resource_apk={apk}\n'
        f'android_custom_package={app_package}\n')

if __name__ == '__main__':
    {'sources': sources, 'resources': resources}[sys.argv[1]](*sys.argv[2:])
