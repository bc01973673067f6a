// Android build steps that Maven has no plugin for, run in the initialize phase:
// 1. each AAR on the dependency tree is unpacked under target/aars and its classes.jar (and libs/*.jar)
//    is put on the class paths in its place;
// 2. Debian's aapt compiles src/main/res with the AARs' resources into R (target/generated-sources/r)
//    and into the resource package that Robolectric reads (target/resources.ap_);
// 3. R and stubs/ (stand-ins for SDKs that no registry serves) become source roots.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

import java.util.zip.ZipFile

def target = new File(project.build.directory)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def resolved = new LinkedHashSet(project.artifacts)
def resDirs = []
def packages = new LinkedHashSet()
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aars/${aar.groupId}-${aar.artifactId}-${aar.version}")
    if (!dir.exists()) {
        new ZipFile(aar.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
            }
        }
        // aapt 10 reads neither <id name="x"/> nor a format on an android: attribute
        new File(dir, 'res').listFiles()?.findAll { it.name.startsWith('values') }*.eachFile { xml ->
            if (xml.name.endsWith('.xml')) {
                xml.text = xml.text
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                        .replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
            }
        }
    }
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) {
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def lib = new DefaultArtifact(aar.groupId, "${aar.artifactId}-${jar.name - '.jar'}", aar.version,
                aar.scope, 'jar', null, jarHandler)
        lib.file = jar
        resolved << lib
    }
    aar.file = new File(dir, 'classes.jar')
    aar.artifactHandler = jarHandler
}
project.resolvedArtifacts = resolved

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', 'src/main/AndroidManifest.xml', '-I', project.properties['framework.res'], '-S', 'src/main/res']
resDirs.each { cmd += ['-S', it.path] }
packages.remove('com.ae.portal')
cmd += ['--extra-packages', packages.join(':'), '-J', rDir.path, '-F', new File(target, 'resources.ap_').path]
def aapt = cmd.execute(null, project.basedir)
aapt.waitForProcessOutput(System.out, System.err)
if (aapt.exitValue() != 0) throw new IllegalStateException("aapt failed: ${cmd.join(' ')}")

project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot(new File(project.basedir, 'stubs').path)
