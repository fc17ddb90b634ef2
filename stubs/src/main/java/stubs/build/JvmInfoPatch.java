/*
 * Build step, not project code: Elasticsearch 1.7.6 (from Maven Central) calls
 * RuntimeMXBean.getBootClassPath() in JvmInfo's static initialiser, which throws on Java 9+.
 * This rewrites that one call in the jar's own JvmInfo.class to the empty string and writes the
 * class into the build output, which stands ahead of the jar in the war and on the test classpath.
 */
package stubs.build;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class JvmInfoPatch {

	private static final String CLASS = "org/elasticsearch/monitor/jvm/JvmInfo";

	public static void main(String[] args) throws Exception {
		File out = new File(args[0], CLASS + ".class");
		byte[] original;
		try (InputStream in = JvmInfoPatch.class.getClassLoader().getResourceAsStream(CLASS + ".class")) {
			original = readAll(in);
		}
		ClassWriter writer = new ClassWriter(0);
		new ClassReader(original).accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
				return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, ex)) {
					@Override
					public void visitMethodInsn(int op, String owner, String method, String mdesc, boolean itf) {
						if ("getBootClassPath".equals(method) && owner.endsWith("RuntimeMXBean")) {
							super.visitInsn(Opcodes.POP);
							super.visitLdcInsn("");
							return;
						}
						super.visitMethodInsn(op, owner, method, mdesc, itf);
					}
				};
			}
		}, 0);
		out.getParentFile().mkdirs();
		Files.write(out.toPath(), writer.toByteArray());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}
}
