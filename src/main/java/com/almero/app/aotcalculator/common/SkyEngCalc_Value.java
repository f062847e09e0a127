package com.almero.app.aotcalculator.common;

/**
 * Shared constants. Expression strings are built from these exact characters, and the tokenizers
 * split on them.
 */
public class SkyEngCalc_Value {

	/**
	 * Action names are matched as exact strings, so every sender and receiver must use these
	 * values unchanged.
	 */
	public static final String ACTION_TRANSFER_DATA = "com.almero.app.calculator.TRANSFER_DATA";
	public static final String ACTION_ACTIVITY_FINISH = "com.almero.app.calculator.finishactivity";
	
	//SharedPreferences
	public static final String preferences_name = "AOT_CALCULATOR";
	/**
	 * These are stored preference keys. Renaming one loses the saved buffer already on the device.
	 */
	public static final String prefKey_InputBuf = "mInputBufString";
	public static final String prefKey_OutputBuf = "mOutputBufString";
	public static final String preKey_isMiniMode = "IsMiniMode";
	
	// Hex 모드 최대길이.
	public static final int HEX_MAXLEN = 12;
	// 10진수 최대 길이.
	public static final int DIGIT_MAXLEN = 15;
	// 소숫점 자리수 최대 길이
	public static final int POINT_MAXLEN = 13;
	
	//데이터 속성 정의
	public static final String DATA_ID = "ID_Info";
	public static final String DATA_NAME = "Name_Info";
	public static final String DATA_NUM_FUNC = "NumFunc_Info";
	public static final String DATA_EDIT_STATE = "Calculator.EditMode";
	public static final String DATA_PREV_RESULT = "PrevResult_Info";
	public static final String DATA_CURR_RESULT = "CurrResult_Info";
	public static final String DATA_DISP_RESULT = "DispResult_Info";
	
	// 문자 입력 제한.
	public static final int INPUT_MAXCHAR = 100;

	// func로 들어오는 최대 값.
	public static final int INPUT_FUNC_MAX_VAL = 40;

	// 거듭 제곱으로 들어오는 최대 값.
	public static final int INPUT_POW_MAX_VAL = 500;

	// 문자열 토큰.
	public final static String CALC_TOKEN = "()+-×÷^";
	
	//콤마 처리를 하지않는 토큰 코드
	public final static String COMMA_TOKEN = CALC_TOKEN + ".%";

	//각 문자 상수
	public final static char CHAR_0 = '0';
	/**
	 * getLastStringType tests digits as the character range CHAR_0..CHAR_9.
	 */
	public final static char CHAR_9 = '9';
	/**
	 * Hex letters are recognised only in uppercase, which is why getDecToHex uppercases its
	 * output.
	 */
	public final static char CHAR_A = 'A';
	public final static char CHAR_F = 'F';
	/**
	 * Expressions use '÷' and '×', not '/' or '*'. CALC_TOKEN splits on these same characters.
	 */
	public final static char CHAR_DIV = '÷';
	public final static char CHAR_MULTI = '×';
	public final static char CHAR_PLUS = '+';
	/**
	 * '-' is both subtraction and sign. It counts as a sign only directly after '('.
	 */
	public final static char CHAR_MINUS = '-';
	public final static char CHAR_PERCENT = '%';
	public final static char CHAR_POW = '^';
	public final static char CHAR_PI = 'π';
	public final static char CHAR_POINT = '.';	
	public final static char CHAR_LEFT_BRACKET = '(';	
	public final static char CHAR_RIGHT_BRACKET = ')';
	/**
	 * "∞" is a single character, and addComma and delStrZero return it unchanged.
	 */
	public final static char CHAR_NOLIMIT = '∞';
	
	// 문자열 상수.
	public final static String STRING_0 = "0";	
	public final static String STRING_00 = "00";
	public final static String STRING_1 = "1";	
	public final static String STRING_2 = "2";	
	public final static String STRING_3 = "3";	
	public final static String STRING_4 = "4";	
	public final static String STRING_5 = "5";	
	public final static String STRING_6 = "6";	
	public final static String STRING_7 = "7";	
	public final static String STRING_8 = "8";	
	public final static String STRING_9 = "9";
	public final static String STRING_A = "A";
	public final static String STRING_B = "B";
	public final static String STRING_C = "C";
	public final static String STRING_D = "D";
	public final static String STRING_E = "E";
	public final static String STRING_F = "F";
	/**
	 * This has 13 decimal places, matching POINT_MAXLEN, so π is not rounded again by setScale.
	 */
	public final static String STRING_PI_NUM = "3.1415926535898"; // double 값 π	
	public final static String STRING_PI = "π"; // String π
	public final static String STRING_FAC = "!"; // String 팩토리얼
	public final static String STRING_EXP = "ex"; // String 자연e의지수승
	public final static String STRING_SIN = "sin"; // String sin 
	public final static String STRING_COS = "cos"; // String cos
	public final static String STRING_TAN = "tan"; // String tan
	public final static String STRING_LN = "ln"; // String 자연 LOG
	public final static String STRING_LOG = "log"; // String LOG
	public final static String STRING_SQRT = "√"; // String 루트
	public final static String STRING_SQUARE = "SQUARE"; // String 제곱
	public final static String STRING_CUBE = "CUBE"; // String 세제곱
	public final static String PLUS = "+"; // String 더하기
	public final static String MINUS = "-"; // String 빼기
	public final static String MULTI = "×"; // String 곱셈
	public final static String DIV = "÷"; // String 나눗셈 "/"
	public final static String PERCENT = "%"; // String 퍼센트
	public final static String POW = "^"; // String 제곱
	public final static String POINT = "."; //String Point
	public final static String LEFT_BRACKET = "("; // 좌 괄호
	public final static String RIGHT_BRACKET = ")"; //우 괄호
	/**
	 * A sign change is entered as bracket plus minus. This is why a '-' after '(' is read as a
	 * sign.
	 */
	public final static String REVERSE_SIGH = "(-"; //부호 변환 연산자
	public final static String NOLIMIT = "∞"; //무한대
	/**
	 * This is compared with equals, so case and spelling must match exactly wherever it is tested.
	 */
	public final static String ERROR = "Error"; // 에러 계산 기준  
	public final static String ERROR_OVERNUM = "OverNum"; // 숫자 크기 초과 에러
	public final static String ERROR_INFINITY = "Infinity"; // 무한대 계산 기준
	

	// 토스트 메시지 코드
	public final static int TOAST_OVERFLOW = 0;
	public final static int TOAST_MAXIMUM = 1;
	public final static int TOAST_INVALID = 2;
	public final static int TOAST_CONVERT = 3;
	public final static int TOAST_SAVE = 4;
	public final static int TOAST_DELETE = 5;
	public final static int TOAST_LISTFULL = 6;
	public final static int TOAST_NOSELECT = 7;
    	
	//계산기 모드 상수
	public final static int CALC_NOR_MODE = 0; 
	public final static int CALC_ENG_MODE = 1;
	/**
	 * Hex mode turns off commas and uses HEX_MAXLEN in checkLimitLen.
	 */
	public final static int CALC_HEX_MODE = 2; 

	//계산기 상태 상수
	public final static int CALC_EDIT_STATE = 1; 
	public final static int CALC_AOT_STATE = 2; 
	public final static int CALC_NEW_STATE = 0; 

	//버튼에 대한 문자열 타입
	public final static int TYPE_OP = 1;	
	public final static int TYPE_EXPOP = 2;	
	public final static int TYPE_NUM = 3;
	public final static int TYPE_EXPNUM = 4;
	public final static int TYPE_PERCENT = 5;
	public final static int TYPE_POINT = 6;
	public final static int TYPE_LEFT_BRACKET = 7;
	public final static int TYPE_RIGHT_BRACKET = 8;
	public final static int TYPE_PI = 9;
	public final static int TYPE_POW = 10;
	public final static int TYPE_NOLIMIT = 11;
	public final static int TYPE_REVERSE_SIGN = 12;
	/**
	 * This equals getLastStringType's default for characters it does not classify.
	 */
	public final static int TYPE_NON = 0;
	
}
