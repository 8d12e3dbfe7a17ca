"""Merges the libraries' permissions and <application> children into the app's manifest (a small
stand-in for Gradle's manifest merger): ${applicationId} is replaced, Firebase's component
registrars are combined into one ComponentDiscoveryService, and google_play_services_version is
written as its literal value because Robolectric does not resolve it in <meta-data>."""
import re
import sys

app_manifest, out, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
perms, children, registrars, seen = [], [], [], set()
for path in libs:
    text = re.sub(r'<!--.*?-->', '', open(path, encoding='utf-8').read(), flags=re.S)
    for p in re.findall(r'<uses-permission\b[^>]*/>', text):
        name = re.search(r'android:name="([^"]+)"', p).group(1)
        if name not in seen:
            seen.add(name)
            perms.append(p)
    m = re.search(r'<application\b[^>]*?(?<!/)>(.*)</application>', text, re.S)
    if not m:
        continue
    body = m.group(1)
    disc = re.search(r'<service\b[^>]*ComponentDiscoveryService.*?</service>', body, re.S)
    if disc:
        registrars += re.findall(r'<meta-data\b[^>]*/>', disc.group(0))
        body = body.replace(disc.group(0), '')
    children.append(body)
body = ''.join(children) + ('<service android:name="com.google.firebase.components.ComponentDiscoveryService" '
                            'android:exported="false">' + ''.join(registrars) + '</service>')
body = body.replace('${applicationId}', 'ru.velletra').replace('@integer/google_play_services_version', '12451000')
text = open(app_manifest, encoding='utf-8').read()
declared = set(re.findall(r'<uses-permission\b[^>]*android:name="([^"]+)"', text))
extra = ''.join(p for p in perms if re.search(r'android:name="([^"]+)"', p).group(1) not in declared)
text = text.replace('<!-- LIBRARY-PERMISSIONS -->', extra).replace('<!-- LIBRARIES -->', body)
open(out, 'w', encoding='utf-8').write(text)
