#!/usr/bin/env python3
"""Resource step of the Maven build (phase generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes into
target/classes, builds the assets (the SQL schema in src/main/sql becomes initial_guidedata.sqlite),
links every resource with Debian's aapt into target/resources.ap_ and R.java files for the app and
each library package, and writes the test_config.properties that Robolectric reads.
"""
import glob, os, re, shutil, sqlite3, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')


def unpack_aars():
    res_dirs, packages = [], []
    classes = os.path.join(TARGET, 'classes')
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', '*.aar'))):
        out = os.path.join(TARGET, 'aar-unpacked', os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            # aapt v1 reads only the long form of an id item
            for values in glob.glob(os.path.join(out, 'res', 'values*', '*.xml')):
                with open(values, encoding='utf-8') as f:
                    text = f.read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    with open(values, 'w', encoding='utf-8') as f:
                        f.write(fixed)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for name in z.namelist():
                        if name.endswith(('.class', '.kotlin_module')) and not os.path.exists(os.path.join(classes, name)):
                            z.extract(name, classes)
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    return res_dirs, packages


def build_assets():
    assets = os.path.join(TARGET, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    src = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(src):
        shutil.copytree(src, assets)
    os.makedirs(assets, exist_ok=True)
    for sql in sorted(glob.glob(os.path.join(ROOT, 'src/main/sql', '*.sql'))):
        db = os.path.join(assets, os.path.basename(sql)[:-4] + '.sqlite')
        con = sqlite3.connect(db)
        with open(sql, encoding='utf-8') as f:
            con.executescript(f.read())
        con.commit()
        con.close()
    return assets


def main():
    res_dirs, packages = unpack_aars()
    assets = build_assets()
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST,
           '-S', os.path.join(ROOT, 'src/main/res')]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['-A', assets, '-I', FRAMEWORK, '-J', gen, '-F', apk]
    extra = sorted(set(packages) - {'com.garsavex'})
    if extra:
        cmd += ['--extra-packages', ':'.join(extra)]
    run = subprocess.run(cmd, capture_output=True, text=True)
    for line in (run.stdout + run.stderr).splitlines():
        if line.strip() and not line.startswith('nothing matches overlay file'):
            print(line)
    if run.returncode:
        sys.exit(run.returncode)
    # the app keeps its own com.garsavex.Manifest (the permission names)
    os.remove(os.path.join(gen, 'com', 'garsavex', 'Manifest.java'))
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\n'
                f'android_resource_apk={apk}\n'
                'android_custom_package=com.garsavex\n')


if __name__ == '__main__':
    main()
