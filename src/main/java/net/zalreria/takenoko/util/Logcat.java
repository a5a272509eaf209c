/*
 * Writes debug log lines that name the calling package, class and method, and shortens the app
 * package prefix to a short code. The compile-time MODE decides the output: RELEASE prints
 * nothing, PROGUARD_DEBUG prints, and DEVELOP also checks the names passed in against the real
 * stack frame. Lines go to System.out when the runtime name does not contain "Android". Otherwise
 * they go to Logcat, where lines of 500 characters or more are split into numbered chunks.
 */
package net.zalreria.takenoko.util;

import android.util.Log;

/**
 * Logcatの補助
 */
public class Logcat {
	/**
	 * PKG is replaced by APP_NAME_CODE in every logged path, so output reads "NL.util..." instead
	 * of the full package.
	 */
	public static final String PKG = "net.zalreria.takenoko";
	public static final String APP_NAME_CODE = "NL";
	public static final String APP_NAME = "NoteLinker";

	/** もし1文字列が500文字より大きいと、androidの場合、表示数制限が入り、切れてしまう */
	private static final int STR_COUNT_LIMIT = 500;

	/** android端末では、System.getProperty("java.runtime.name")がAndroidとなる */
	private static int JUNII_TEST_MODE_VALUE = System.getProperty("java.runtime.name").indexOf("Android");

	public enum DebugMode{
		DEVELOP, PROGUARD_DEBUG, RELEASE,
	};

	/**
	 * With MODE fixed at RELEASE, every MODE-based method here prints nothing and returns null;
	 * only logForceDisp still prints.
	 */
	public static final DebugMode MODE = DebugMode.RELEASE;

	/**
	 * Reports which mode handled a call and the outcome of the name check; it is null whenever
	 * nothing was printed.
	 */
	public static class Result{
		public final DebugMode mode;
		public final ElementNameResult name;

		public Result(DebugMode mode, ElementNameResult name){
			this.mode = mode; this.name = name;
		}
	}

	/**
	 * NO_CHECK is reported when output happened without the DEVELOP name check.
	 */
	public enum ElementNameResult{
		OK, PACKAGE_NAME_ERROR, CLASS_NAME_ERROR, METHOD_NAME_ERROR, NO_CHECK,
	}

	/** 開発用: 実行箇所を自ら出力してしまう パッケージ単位*/
	public static void log(){
		if(DebugMode.RELEASE != MODE){
			// Reads a fixed frame index, so this must be called directly from the code being
			// located; an extra wrapper method would shift which frame is printed.
			String path = Thread.currentThread().getStackTrace()[3].toString();
			path = path.replaceAll(PKG, APP_NAME_CODE);
			outputLog(path);
		}
	}

	/** 開発用: 実行箇所を自ら出力してしまう パッケージ単位*/
	public static void log(String msg){
		if(DebugMode.RELEASE != MODE){
			String pkg = Thread.currentThread().getStackTrace()[3].toString();
			pkg = pkg.replaceAll(PKG, APP_NAME_CODE);
			pkg += ":" + msg;
			outputLog(pkg);
		}
	}

	/** 開発用: 実行箇所を自ら出力してしまう クラス単位*/
	public static Result log(String pkg, String cls, String method){
		// Passes frame index 5, which matches a call made directly on this wrapper; calling
		// through another helper would point the DEVELOP check at the wrong frame.
		return log(5, MODE, pkg, cls, method, null);
	}

	/** 開発用: 実行箇所を自ら出力してしまう メソッド単位*/
	public static Result log(String pkg, String cls, String method, String msg){
		return log(5, MODE, pkg, cls, method, msg);
	}

	/** 開発用: メソッド単位の中で、何処のnullがnullか判別します。*/
	public static Result logCheckNULL(String pkg, String cls, String method, Object check_obj, String obj_name){
		// Prints only when check_obj is null and returns null otherwise, so a null result can mean
		// either not-null or nothing printed.
		Result result = null;
		if(check_obj == null){
			result = log(5, MODE, pkg, cls, method, obj_name + " is null");
		}
		return result;
	}

	/** プロダクト版向け、何も出力しません。*/
	public static Result logINVALID(String pkg, String cls, String method){
		return null;
	}
	/** プロダクト版向け、何も出力しません。*/
	public static Result logINVALID(String pkg, String cls, String method, String msg){
		return null;
	}

	/** プロダクト版向け、DEBUGモードに関わらず出力されるlog処理です*/
	public static void logForceDisp(String pkg, String cls, String method, String msg){
		// Passing PROGUARD_DEBUG instead of MODE skips the name check but still prints, whatever
		// MODE is set to.
		log(5, Logcat.DebugMode.PROGUARD_DEBUG, pkg, cls, method, msg);
	}

	/** 以下の関数はテスト用です。*/
	@Deprecated
	public static Result logTest(DebugMode mode, String pkg, String cls, String method, String msg){
		// Uses frame index 4 because the call comes through this method rather than the five-frame
		// wrapper path.
		return Logcat.log(4, mode, pkg, cls, method, msg);
	}

	/**
	 * Shared worker: DEVELOP checks the names and then falls through to PROGUARD_DEBUG, so both
	 * modes print; RELEASE and any other mode return null.
	 */
	private static Result log(int trace_num, DebugMode mode, String pkg, String cls, String method, String msg){
		Result result = null;
		ElementNameResult name = ElementNameResult.NO_CHECK;
		switch(mode){
			case DEVELOP:
				// パッケージ名、クラス名、処理名が間違ってないかのチェック
				name = checkValidPath(trace_num, pkg, cls, method);
			// DEVELOP has no break, so control reaches this case after the check and prints the
			// line as well.
			case PROGUARD_DEBUG:
				// logを出力します
				outputLog(createLogPath(pkg, cls, method, msg));
				result = new Result(mode, name);
				break;
			case RELEASE:
			default:
				// 何も出力しない
				break;
		}

		return result;
	}

	/** パッケージ名、クラス名が正しいか、チェックします。*/
	private static ElementNameResult checkValidPath(int trace_num, String pkg, String cls, String method){

		ElementNameResult result = ElementNameResult.OK;

		// trace_num counts frames from the top of the current thread's stack down to the method
		// whose names are being checked.
		StackTraceElement el = Thread.currentThread().getStackTrace()[trace_num];
		String valid_clspath;

		String valid_pkg;
		String valid_cls;
		String valid_method;

		valid_clspath = el.getClassName();

		// Expects the class name to start with pkg plus a dot. Example: pkg
		// "net.zalreria.takenoko.util" and class "net.zalreria.takenoko.util.Utility" leave
		// "Utility" to compare with cls.
		valid_pkg = valid_clspath.substring(0, pkg.length());
		if(valid_pkg.equals(pkg) == false){
			outputLog("logname error" + " " + "valid_pkg:" + valid_pkg + " pkg:" + pkg);
			result = ElementNameResult.PACKAGE_NAME_ERROR;
		}else{
			// The +1 skips the dot between package and class, so cls must be the simple name,
			// including any $ nested part.
			valid_cls = valid_clspath.substring(pkg.length() + 1);

			if(valid_cls.equals(cls) == false){
				outputLog("logname error" + " " + "valid_cls:" + valid_cls + " cls:" + cls);
				result = ElementNameResult.CLASS_NAME_ERROR;
			}else{
				// The method name is checked only when the package and class match, so only the
				// first mismatch found is reported.
				valid_method = el.getMethodName();

				if(valid_method.equals(method) == false){
					outputLog("logname error" + " " + "valid_method:" + valid_method + " method:" + method);
					result = ElementNameResult.METHOD_NAME_ERROR;
				}
			}
		}

		return result;
	}

	public static String createLogPath(String pkg, String cls, String method, String msg){
		// Example: "net.zalreria.takenoko.util", "Utility", "sleepTimer", "x" gives
		// "NL.util.Utility.sleepTimer():x".
		pkg = pkg.replaceAll(PKG, APP_NAME_CODE);

		StringBuilder strbuilder = new StringBuilder();
		strbuilder.append(pkg);
		strbuilder.append(".");
		strbuilder.append(cls);
		strbuilder.append(".");
		strbuilder.append(method);
		strbuilder.append("()");
		if(msg != null){
			strbuilder.append(":");
			strbuilder.append(msg);
		}

		return strbuilder.toString();
	}

	private static void outputLog(String str){
		// JUNII_TEST_MODE_VALUE is negative when the runtime name lacks "Android", as on a plain
		// JVM test run, which has no length limit.
		if(JUNII_TEST_MODE_VALUE < 0){
			// System.outでは、メッセージの長さは制限なく出力される
			System.out.println(str);
		}else{
			// [Android始動]
			// Android端末の場合、以下の処理が必要
			int len = str.length();
			if(len < STR_COUNT_LIMIT){
				Log.v(Logcat.APP_NAME, str);
			}else{
				// For a 1200-character string, count is 2 and last_index is 200, so the chunks
				// printed are characters 0–500 and 500–1200.
				int count = len / STR_COUNT_LIMIT;
				int last_index = len - (count * STR_COUNT_LIMIT);
				StringBuilder stringBuilder = new StringBuilder(str);

				for(int i = 0; i < count; i++){

					String s;
					// The last chunk takes the remainder as well; for exactly 1000 characters
					// last_index is 0, so two full 500-character chunks are printed.
					if(((count - 1) == i) && last_index > 0){
						s = stringBuilder.substring((i * STR_COUNT_LIMIT), len);
					}else{
						s = stringBuilder.substring((i * STR_COUNT_LIMIT), (i + 1) * STR_COUNT_LIMIT);
					}
					Log.v(Logcat.APP_NAME, "[" +  (i + 1)+ "/" +  count + "] " + s);
                }
			}
			// [Android終了]
		}
	}

	public static void stackTrace(String pkg, String cls, String method, String msg, Exception e){
		// Frame index 5 matches calls made directly on this method, the same as the public log
		// wrappers.
		switch(MODE){
			case DEVELOP:
			case PROGUARD_DEBUG:
				Logcat.log(5, MODE, pkg, cls, method, msg);
				e.printStackTrace();
				break;
			case RELEASE:
			default:
				break;
		}
	}
}
