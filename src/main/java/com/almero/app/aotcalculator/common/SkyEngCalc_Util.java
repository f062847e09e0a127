/*
 * Edits and formats the calculator's expression strings: it appends brackets, decimal points and
 * percent signs only where the last character allows them, deletes the last input, inserts
 * thousands separators, trims trailing zeros and converts between decimal and hex. Almost every
 * editing method first classifies the string's final character with getLastStringType and then
 * appends, cuts or leaves the text unchanged. The only instance state is the toast, and showToast
 * does nothing until initToastPopup has been called. The static methods read and write the input
 * and output buffers under two keys in one SharedPreferences file.
 */
package com.almero.app.aotcalculator.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.almero.app.aotcalculator.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;

public class SkyEngCalc_Util {

	/**
	 * Created once by initToastPopup and reused, so each showToast only swaps the text on the same
	 * toast; it is null until then.
	 */
	Toast mToast; // 토스트
	
	public void initToastPopup(Context context){
		mToast = Toast.makeText(context, R.string.POPUP_INVALID_FORMAT, Toast.LENGTH_SHORT);
	}

	// 토스트 팝업.
	public void showToast(int msg) {
		if (mToast != null) {
			mToast.setText(msg);
			mToast.show();
		}
	}

	// 좌 괄호 입력 처리.
	public String input_Left_Bracket(String mInputString) {

		// An empty or lone "0" display is replaced by "(", so the zero is dropped; otherwise "("
		// is appended only after an operator, "(-" or another "(", e.g. "3+" becomes "3+(" while
		// "3" comes back unchanged.
		if (mInputString.length() == 0 || mInputString.equals("0")) {
			mInputString = SkyEngCalc_Value.LEFT_BRACKET;
		} else {
			if ((getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_OP)
					|| (getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_REVERSE_SIGN)
					|| (getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_LEFT_BRACKET)) {
				mInputString += SkyEngCalc_Value.LEFT_BRACKET;
			}
		}
		return mInputString;

	}

	// 우 괄호 입력 처리.
	public String input_Right_Bracket(String mInputString) {
		// A ")" is added only while some "(" is still unmatched, e.g. "(1)" already has one of
		// each and is returned as it is.
		if (countLeftBracket(mInputString) > countRightBracket(mInputString)) {
			// A dangling point is dropped first, so "(2." becomes "(2)".
			if (getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_POINT) {
				mInputString = cutBackString(mInputString); // 마지막 Point를 제거하기
				mInputString += SkyEngCalc_Value.RIGHT_BRACKET;
			} else {
				if (getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_NUM
						|| getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_RIGHT_BRACKET
						|| getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_PI
						|| getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_EXPNUM
						|| getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_PERCENT) {

					mInputString += SkyEngCalc_Value.RIGHT_BRACKET;
				}
			}
		}
		return mInputString;
	}

	// 좌 괄호 갯수 세기.
	public int countLeftBracket(String mInputString) {
		int nCnt = 0;
		// Returning delimiters makes each "(" its own token, e.g. "((1)" yields "(", "(", "1)" and
		// a count of 2.
		StringTokenizer mToken = new StringTokenizer(mInputString,
				SkyEngCalc_Value.LEFT_BRACKET, true);

		while (mToken.hasMoreTokens()) {
			if (mToken.nextToken().equals(SkyEngCalc_Value.LEFT_BRACKET)) {
				nCnt++;
			}
		}
		return nCnt;
	}

	// 우 괄호 갯수 세기.
	public int countRightBracket(String mInputString) {
		int nCnt = 0;
		StringTokenizer mToken = new StringTokenizer(mInputString,
				SkyEngCalc_Value.RIGHT_BRACKET, true);

		while (mToken.hasMoreTokens()) {
			if (mToken.nextToken().equals(SkyEngCalc_Value.RIGHT_BRACKET)) {
				nCnt++;
			}
		}
		return nCnt;
	}

	// 콤마 처리.
	public String addComma(String mInputString, int mMode) {
		if (mMode == SkyEngCalc_Value.CALC_HEX_MODE) { // Hex 계산기 에서는 콤마 처리를 하지 않는다.
			return mInputString;
		} else {
			// 계산기 결과에 대해 콤마 처리를 한다.
			String mTempString = "";
			String mPrevString = "";
			StringBuffer mTempBufStrBuf = new StringBuffer();
			NumberFormat mCommaformat = NumberFormat.getInstance();

			// These two whole-string values are passed through, because parseDouble below would
			// reject them.
			if (mInputString.equals(SkyEngCalc_Value.ERROR) || mInputString.equals(SkyEngCalc_Value.NOLIMIT)) {
				return mInputString; // 입력 문자열이 Error나 무한대라면 그대로 반환한다.
			}

			// 콤마 적용은 구분자를 제외한 숫자만 해당한다.
			StringTokenizer mToken = new StringTokenizer(mInputString,
					SkyEngCalc_Value.COMMA_TOKEN, true);

			// Tokens are split on operators, brackets, "." and "%" with the delimiters kept, so
			// only bare digit runs reach the formatter, e.g. "12345+6789.05" becomes
			// "12,345+6,789.05" with the default locale's grouping separator.
			while (mToken.hasMoreTokens()) {
				mTempString = mToken.nextToken();

				if (mTempString.equals(SkyEngCalc_Value.LEFT_BRACKET) // 좌 괄호
						|| mTempString.equals(SkyEngCalc_Value.RIGHT_BRACKET) // 우 괄호
						|| mTempString.equals(SkyEngCalc_Value.PLUS) // +
						|| mTempString.equals(SkyEngCalc_Value.MINUS) // -
						|| mTempString.equals(SkyEngCalc_Value.MULTI) // 곱셈
						|| mTempString.equals(SkyEngCalc_Value.DIV) // 나눗셈 "/"
						|| mTempString.equals(SkyEngCalc_Value.PERCENT) // %
						|| mTempString.equals(SkyEngCalc_Value.POINT) // .
						|| mTempString.equals(SkyEngCalc_Value.STRING_SIN)
						|| mTempString.equals(SkyEngCalc_Value.STRING_COS)
						|| mTempString.equals(SkyEngCalc_Value.STRING_TAN)
						|| mTempString.equals(SkyEngCalc_Value.STRING_FAC)
						|| mTempString.equals(SkyEngCalc_Value.STRING_EXP)
						|| mTempString.equals(SkyEngCalc_Value.STRING_PI)
						|| mTempString.equals(SkyEngCalc_Value.STRING_LN)
						|| mTempString.equals(SkyEngCalc_Value.STRING_LOG)
						|| mTempString.equals(SkyEngCalc_Value.STRING_SQRT)
						|| mTempString.equals(SkyEngCalc_Value.POW)// 제곱
				) {
					// Only delimiter tokens update mPrevString, so the next number token can tell
					// whether it follows a point.
					mPrevString = mTempString;
					mTempBufStrBuf.append(mTempString); // 그대로 추가
				} else {
					// 이전턴이 '.(소수점)'이 아니고, 무한대가 아닌 경우에는 콤마처리를 한다
					if (!mPrevString.equals(SkyEngCalc_Value.POINT) && !mTempString
									.equals(SkyEngCalc_Value.NOLIMIT)) {
						Log.e("addComma", "mPrevString :" + mPrevString);
						Log.e("addComma", "mTempString :" + mTempString);
						// Digits after a point are a fraction and are left as typed, so "5678" in
						// "1234.5678" keeps its digits and gets no separator.
						mTempString = mCommaformat.format(Double
								.parseDouble(mTempString)); // 숫자를 콤마처리하기
					} 
					mTempBufStrBuf.append(mTempString);
				}
			}
			mInputString = mTempBufStrBuf.toString();
			
			return mInputString;
		}
	}

	// 문자열 길이 제한.
	public boolean checkLimitLen(String mInputString, int mCalcMode) {
		boolean mResult = false;
		int mMaxLen;
		int mMinusLen = 0;
		// The string must not be empty, because substring(0, 1) throws on an empty string.
		String mTempStr = mInputString.substring(0, 1);
		
		if (mCalcMode != SkyEngCalc_Value.CALC_HEX_MODE) {
			mMaxLen = SkyEngCalc_Value.DIGIT_MAXLEN;
		} else {
			mMaxLen = SkyEngCalc_Value.HEX_MAXLEN;
		}
		
		// 음수 기호 처리
		if( mTempStr.equals(SkyEngCalc_Value.MINUS) 
			|| mTempStr.equals(SkyEngCalc_Value.REVERSE_SIGH)){
			mMinusLen = 1;
		}

		// The limit is 15 characters in decimal mode or 12 in hex mode, and a leading "-" earns
		// one more, e.g. "-123456789012345" has 16 characters and passes.
		if (mInputString.length() <= (mMaxLen + mMinusLen)) {
			mResult = true;
		}

		return mResult;
	}

	// 마지막 입력에 해당하는 숫자를 찾는다.
	public String getLastNum(String mInputString) {
		StringTokenizer mToken = new StringTokenizer(mInputString,
				SkyEngCalc_Value.CALC_TOKEN, true);
		String mTokenString;
		while (mToken.hasMoreTokens()) {
			mTokenString = mToken.nextToken();
			// Keeps overwriting the result, so the last token ending in a digit, A–F, point or "%"
			// wins: "12+3.5%" gives "3.5%". If no token matches, the whole input is returned.
			if (getLastStringType(mTokenString) == SkyEngCalc_Value.TYPE_NUM
					|| getLastStringType(mTokenString) == SkyEngCalc_Value.TYPE_EXPNUM
					|| getLastStringType(mTokenString) == SkyEngCalc_Value.TYPE_POINT
					|| getLastStringType(mTokenString) == SkyEngCalc_Value.TYPE_PERCENT) {
				mInputString = mTokenString;
			}
		}
		return mInputString;

	}

	// 마지막 입력 문자열의 타입을 return 한다.
	public int getLastStringType(String mInputString) {
		String mTempString;
		int mResult = 0;

		if (mInputString.length() > 0) {
			mTempString = mInputString.substring(mInputString.length() - 1,
					mInputString.length());
		} else {
			// An empty string is classified as if it were "0", so it counts as TYPE_NUM.
			mTempString = SkyEngCalc_Value.STRING_0;
		}

		// Only the final character decides the type, except for "-": when a "(" sits just before
		// it, the pair counts as a sign change rather than the subtraction operator. The branches
		// are tested in order, so that case is caught before the operator test.
		if (mTempString.charAt(0) >= SkyEngCalc_Value.CHAR_0 // 0~9
				&& mTempString.charAt(0) <= SkyEngCalc_Value.CHAR_9) {

			mResult = SkyEngCalc_Value.TYPE_NUM;

		} else if (mTempString.charAt(0) >= SkyEngCalc_Value.CHAR_A // HEX A~F
				&& mTempString.charAt(0) <= SkyEngCalc_Value.CHAR_F) {

			mResult = SkyEngCalc_Value.TYPE_EXPNUM;

		} else if (mTempString.charAt(0) == SkyEngCalc_Value.CHAR_MINUS
				&& mInputString.length() >= 2
				&& mInputString.substring(mInputString.length() - 2,
						mInputString.length() - 1).charAt(0) == SkyEngCalc_Value.CHAR_LEFT_BRACKET) {

			mResult = SkyEngCalc_Value.TYPE_REVERSE_SIGN;

		} else if (mTempString.charAt(0) == SkyEngCalc_Value.CHAR_PLUS // +
				|| mTempString.charAt(0) == SkyEngCalc_Value.CHAR_MINUS // -
				|| mTempString.charAt(0) == SkyEngCalc_Value.CHAR_MULTI // 곱셈
				|| mTempString.charAt(0) == SkyEngCalc_Value.CHAR_DIV) { // 나눗셈 "/"

			mResult = SkyEngCalc_Value.TYPE_OP;

		} else if (mTempString.charAt(0) == SkyEngCalc_Value.CHAR_PERCENT) { // %
			mResult = SkyEngCalc_Value.TYPE_PERCENT;

		} else if (mTempString.charAt(0) == SkyEngCalc_Value.CHAR_POINT) { // .
			mResult = SkyEngCalc_Value.TYPE_POINT;
		} else if (mTempString.charAt(0) == SkyEngCalc_Value.CHAR_LEFT_BRACKET) { // (
			mResult = SkyEngCalc_Value.TYPE_LEFT_BRACKET;
		} else if (mTempString.charAt(0) == SkyEngCalc_Value.CHAR_RIGHT_BRACKET) { // )
			mResult = SkyEngCalc_Value.TYPE_RIGHT_BRACKET;
		} else if (mTempString.charAt(0) == SkyEngCalc_Value.CHAR_PI) { // π
			mResult = SkyEngCalc_Value.TYPE_PI;
		} else if (mTempString.charAt(0) == SkyEngCalc_Value.CHAR_POW) { // 제곱승
			mResult = SkyEngCalc_Value.TYPE_POW;
		} else if (mTempString.charAt(0) == SkyEngCalc_Value.CHAR_NOLIMIT) { // 무한대
			mResult = SkyEngCalc_Value.TYPE_NOLIMIT;
		}
		// Characters matched by no branch, such as the letters of "sin", "!" or "√", give 0.
		return mResult;
	}

	// 한개 지우기(명령함수 한개를 지운다.)
	public String cutBackString(String mTempString) {
		if (mTempString.length() > 0 ){
			
			// A trailing "(" may belong to a function name or a power, so the whole command is
			// removed, not just the bracket.
			if(getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_LEFT_BRACKET ){
				do{
					if(mTempString.length() <= 0){
						break;
					}
					//문자열로 마지막 하나를 지운다.
					mTempString = mTempString.substring(0, mTempString.length() - 1);
					
					// Stops as soon as an operator, "(-" or "(" is exposed, so "3+(" loses only
					// its "(". Any other character is removed in turn, so "3+sin(" loses "(", "n",
					// "i" and "s" and becomes "3+".
					if( !(getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_OP 
							|| getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_REVERSE_SIGN
							|| getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_LEFT_BRACKET)
							){
						
						// A "^" before the bracket goes with it, so "2^(" becomes "2".
						if(getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_POW ){
							// Pow 연산자 포인터를 한개 더 지운다
							
							//문자열로 마지막 하나를 지운다.
							mTempString = mTempString.substring(0, mTempString.length() - 1);
							
							break;
						} else {
							
							continue;
						}
						
					} else {
						break;
					}
					
				} while (true);
				
			}else{
				// 문자열로 마지막 하나를 지운다.
				mTempString = mTempString.substring(0, mTempString.length() - 1);
				if (mTempString.length() == 0) {
					mTempString = "";
				}
				
			}
			
		} else {
			// An empty input stays empty.
			mTempString = "";
		} 
		
		return mTempString;
	}

	// 한 계산만 지우기 (마지막에 입력한 숫자를 지운다.)
	public String cutBackNum(String mTempString) {
		String lastNumber;
		// Only a trailing number, point or percent is cut, using getLastNum's token length, e.g.
		// "12+3.5%" becomes "12+". A string ending in an operator is returned unchanged.
		if (mTempString.length() > 0) {
			// 현재문자열의 마지막을 비교.
			if (getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_NUM
					|| getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_EXPNUM
					|| getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_POINT
					|| getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_PERCENT) {

				// 마지막 입력한 숫자를 구해온다.
				lastNumber = getLastNum(mTempString);

				// 구해온 숫자의 길이만큼 뒤에서부터 자른다.
				mTempString = mTempString.substring(0, mTempString.length()
						- lastNumber.length());
			}
		}
		return mTempString;
	}

	// 소숫점 이하 뒤의 0을 지우고 문자열로 나타낸다
	public String delStrZero(String mInputString) {
		BigDecimal mTempVar;
		String mResult;
		String mTempString;

		if (mInputString.length() == 0) {
			return mInputString; // 입력문자열이 없으면 빈 문자열을 반환
			
		} else { //입력문자열을 분석하여 지수나 정수 문자열을 만든다.

			int mMinusLen = 0;
			// Input that BigDecimal cannot parse gives SkyEngCalc_Value.ERROR, except the infinity
			// sign, which is returned as it is.
			try {           
                // 숫자가 아닌 경우를 위해 Exception 처리 (무한대일 때는 그대로 반환)  
                mTempVar = new BigDecimal( mInputString );            
			} catch(Exception e){
				if(mInputString.equals(SkyEngCalc_Value.NOLIMIT)){
					return mInputString;
				}else{
					return SkyEngCalc_Value.ERROR;
				}
				
			}

			// 음수 기호 처리
			if (mInputString.indexOf(SkyEngCalc_Value.MINUS) == 0) {
				mMinusLen = 1;
			}

			// Rounds half-up to 13 decimals. toString falls back to exponent form for tiny values,
			// e.g. 0.0000000000001 prints as "1E-13", and zero prints as "0E-13".
			mTempVar = mTempVar.setScale(SkyEngCalc_Value.POINT_MAXLEN, RoundingMode.HALF_UP);
			mResult = String.valueOf(mTempVar);

			// Exponent form is rewritten with "%.13f" in Locale.US, so the point is always "."
			// whatever the device locale; "1E-13" becomes "0.0000000000001".
			if (mResult.indexOf("E") >= 0) {
				// 지수연산을 한 경우에는 새로 문자열을 만든다
				double mVal = mTempVar.doubleValue();
				mTempString = String.format(Locale.US, "%d%s", SkyEngCalc_Value.POINT_MAXLEN, "f");
				mResult = String.format(Locale.US, "%." + mTempString, mVal);
			}

			int mPointIndex = mResult.indexOf(SkyEngCalc_Value.POINT);
			if (mPointIndex > 0) {
				int mIndex = mResult.length() - 1;
				// Strips trailing zeros from the right, and the point too once it is reached, e.g.
				// "12.5000000000000" becomes "12.5" and "0.0000000000000" becomes "0".
				while (true) {

					if (mIndex <= 0) {
						break;
					}
					if (mResult.charAt(mIndex) == '0' || mResult.charAt(mIndex) == '.') {
						if (mResult.charAt(mIndex) == '.') {
							mResult = mResult.substring(0, mIndex);
							break;
						}
						mResult = mResult.substring(0, mIndex);
						mIndex--;
					} else {
						break;
					}

				}

				// 최대길이를 넘으면 소숫점 이하를 반올림한다 (예) 123456789012345.xxx)
				if ( mResult.length() > SkyEngCalc_Value.DIGIT_MAXLEN + mMinusLen) {
					
					// Trimming only shortens the end, so mPointIndex still locates the point. With
					// "123456789012.3456" (17 characters, point at index 12), the scale is 15 - 13
					// = 2, giving "123456789012.35".
					BigDecimal mTempVar1 = new BigDecimal(mResult);

					mResult = String.valueOf(mTempVar1.setScale(
							SkyEngCalc_Value.DIGIT_MAXLEN - (mPointIndex + 1), RoundingMode.HALF_UP));
					
				}
			}

			if (mResult.indexOf(SkyEngCalc_Value.MINUS) == 0) {
				mResult = "-" + mResult.substring(1);
			}
		}

		return mResult;

	}

	// 입력모드로 '.'을 처리
	public String inputPointString(String mInputString) {
		boolean mOpCheck = false;
		String mTempString;

		// A point is considered only directly after a digit; after an operator, bracket or
		// existing point the input is returned unchanged.
		if (getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_NUM) { // 마지막에
																			// 입력된
																			// 문자가
																			// 숫자인경우
																			// 처리
			mTempString = mInputString;

			// Removes one character per step, so when the shortened string ends in an operator,
			// "(-" or "(", that character sits at mIndex and the current number starts at mIndex +
			// 1. Index 0 is never tested, so "-5" is treated as a number with no operator.
			for (int mIndex = (mInputString.length() - 1); mIndex > 0; mIndex--) { 

				if (getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_OP 
						|| getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_REVERSE_SIGN
						|| getLastStringType(mTempString) == SkyEngCalc_Value.TYPE_LEFT_BRACKET) {

					mOpCheck = true;
					mTempString = mInputString.substring(mIndex + 1,
							mInputString.length());
					break;

				} else {
					mTempString = cutBackString(mTempString);
				}
			}
			if (!mOpCheck) {
				// 연산자가 없으면 전체 문자열에서 .이 나왔는지 확인한다.
				mTempString = mInputString;
			}

			// 이전의 연산자 이후에 . 이 있으면 . 붙이기를 하지 않는다.
			if (mTempString.indexOf(SkyEngCalc_Value.POINT) >= 0) {
				// One point per number: "1.5+2.5" is left alone, while "12+3" becomes "12+3.".
				return mInputString;
			}

			// 최대길이 제한
			if (mTempString.length() >= SkyEngCalc_Value.DIGIT_MAXLEN) {
				// A number that already fills the 15-digit limit gets no point, and the user is
				// told so by the toast.
				showToast(R.string.POPUP_MAXLEN);
				return mInputString;
			} else {
				mInputString += SkyEngCalc_Value.POINT;
				return mInputString;
			}
		}
		return mInputString;

	}

	// 입력모드로 '%'를 처리한다.
	public String inputPercentString(String mInputString) {
		// 마지막에 Point로 끝나면 문자열을 자른다.
		if (getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_POINT) {
			// "12." loses its point first, so the result is "12%" rather than "12.%".
			mInputString = cutBackString(mInputString);
		}

		// 숫자면 % 추가.
		if (getLastStringType(mInputString) == SkyEngCalc_Value.TYPE_NUM) {
			mInputString += SkyEngCalc_Value.PERCENT;
			return mInputString;
		} else {
			return mInputString;
		}
	}

	// 퍼센트 변환 처리.
	public String convertPercentString(String mInputString) {
		String mTempString;
		boolean mGoLoop = true;

		// 퍼센트 기호로 마지막 입력 문자가 들어왔는지 판단한다.
		while (mGoLoop) {
			// 처리된 퍼센트 문자열(%가 붙어서 들어오므로)
			mTempString = mInputString;

			// Each pass rewrites the right-most "%", so the loop runs once per percent sign and
			// stops when none remains.
			if ( mTempString.lastIndexOf(SkyEngCalc_Value.PERCENT) >= 0) {
				mTempString = mTempString.substring(0,
						mTempString.lastIndexOf(SkyEngCalc_Value.PERCENT));
			} else {
				mGoLoop = false;
				continue;
			}

			// % 바로 앞의 숫자를 얻는다.
			String mPercentString;
			// The number just before the "%" is cut off, leaving the left context, e.g. "200×5%"
			// splits into "200×" and "5".
			mPercentString = getLastNum(mTempString);

			mTempString = mTempString.substring(0, mTempString.length()
					- mPercentString.length()); // % 바로앞 숫자를 구했으므로 자른다.

			// Multiplying by 0.01 and printing with 13 decimals in Locale.US gives
			// "200×0.0500000000000" for "200×5%". With "5%+10%", the "10%" is rewritten first,
			// then the "5%".
			double mPercentVal = Double.parseDouble(mPercentString) * 0.01;

			// 좌측문자열, 구해진 %값, 원본문자열의 우측값을 문자열로 붙여준다.
			mPercentString = String.format(Locale.US, "%." + SkyEngCalc_Value.POINT_MAXLEN + "f",
					mPercentVal);

			mInputString = mTempString + mPercentString
					+
					// 퍼센트 뒤에 다른 연산자가 올 수 있으므로 마지막 퍼센트 이후의 문자열 길이를 구한다.
					mInputString.substring(mInputString.lastIndexOf(SkyEngCalc_Value.PERCENT) + 1,
							mInputString.length());
		}
		return mInputString;
	}

	// Hex 모드 변환.
	public String getHexToDec(String mInStr) {
		String mInputString;
		mInputString = mInStr;
		long mValue;
		// SkyEngCalc_Value.ERROR passes through; any other input is parsed as base-16.
		if (!mInputString.equals(SkyEngCalc_Value.ERROR)) {

			// -0 -1 -2 문자열 정리가 필요하다
			if (mInputString.indexOf(SkyEngCalc_Value.MINUS) == 0) {
				
				// The magnitude is parsed without the sign and the "-" added back, e.g. "-1F"
				// gives "-31" and "FF" gives "255".
				mValue = Long.parseLong(mInputString.substring(1), 16);
				mInputString = "-" + mValue;
				
			} else {		
				
				mValue = Long.parseLong(mInputString, 16);
				mInputString = String.valueOf(mValue);
				
			}
			
		}
		return mInputString;
	}

	// Hex 모드로 변환.
	public String getDecToHex(String mInStr) {
		long mValue;
		BigDecimal mTempVar = new BigDecimal(mInStr);
		String mTempString;
		String mResult;
		String mInputString;
		
		int mPointPos;

		// Rounds to 13 decimals first and expands exponent form, as delStrZero does, so the
		// fraction can then be cut at the point.
		mTempVar = mTempVar.setScale(SkyEngCalc_Value.POINT_MAXLEN, RoundingMode.HALF_UP);
		mResult = String.valueOf(mTempVar);

		if (mResult.indexOf("E") >= 0) {
			// 지수연산을 한 경우에는 새로 문자열을 만든다
			double mVal = mTempVar.doubleValue();
			mTempString = String.format(Locale.US, "%d%s", SkyEngCalc_Value.POINT_MAXLEN, "f");
			mResult = String.format(Locale.US, "%." + mTempString, mVal);
		}

		// 소숫점 밑은 무의미 하다
		mPointPos = mResult.indexOf(SkyEngCalc_Value.POINT);
		// The fraction is truncated, not rounded, so "255.7" converts as 255 and "-12.9" as -12.
		if (mPointPos >= 0) {
			mResult = mResult.substring(0, mPointPos);

		}

		// -0 -1 -2 문자열 정리가 필요하다
		if (mResult.indexOf(SkyEngCalc_Value.MINUS) == 0) {
			
			mInputString = mResult.substring(1);
			
		} else {
			mInputString = mResult;
		}
		
		// 문자열 길이에 맞게 결과를 처리한다.
		if (mResult.indexOf(SkyEngCalc_Value.MINUS) == 0) {
			
			// A magnitude over 15 decimal digits is reported with the toast and gives
			// SkyEngCalc_Value.ERROR before parseLong is reached.
			if (mInputString.length() > SkyEngCalc_Value.DIGIT_MAXLEN) {
				mInputString = SkyEngCalc_Value.ERROR;
				showToast(R.string.POPUP_MAXLEN);
			} else {
				// The sign is kept outside the conversion, so "-31" becomes "-1F"; the extra 1 in
				// the length check makes room for that "-".
				mValue = Long.parseLong(mInputString);
				mInputString = SkyEngCalc_Value.MINUS + Long.toHexString(mValue).toUpperCase();
				// Hex 로 변환시 부호를 제외하고 최대 12자리를 넘어갈 수 없다.
				if (mInputString.length() > (SkyEngCalc_Value.HEX_MAXLEN + 1)) {
					mInputString = SkyEngCalc_Value.ERROR;
				}
			}
			
		} else {
			
			if (mInputString.length() > SkyEngCalc_Value.DIGIT_MAXLEN) {
				mInputString = SkyEngCalc_Value.ERROR;
				showToast(R.string.POPUP_MAXLEN);
			} else {
				mValue = Long.parseLong(mInputString);
				mInputString = Long.toHexString(mValue).toUpperCase();
				// Twelve hex digits reach just below 16^12 = 281474976710656, so some 15-digit
				// inputs still fail, e.g. 999999999999999 is 38D7EA4C67FFF, which has 13 digits
				// and gives SkyEngCalc_Value.ERROR without a toast.
				if (mInputString.length() > SkyEngCalc_Value.HEX_MAXLEN) {
					mInputString = SkyEngCalc_Value.ERROR;
				}
			}
			
		}
		return mInputString;
		
	}
	
	
    // preference 데이터 읽기/저장
    public static String getInputData(Context context){
    	// Input and output buffers share one preferences file under separate keys, and each read
    	// gives "" when nothing has been stored.
    	SharedPreferences preferences = 
			context.getSharedPreferences( SkyEngCalc_Value.preferences_name, Context.MODE_MULTI_PROCESS );
    	
    	return preferences.getString(SkyEngCalc_Value.prefKey_InputBuf, "");
    }
    
    public static void setInputData(Context context, String mInputBufString){
		SharedPreferences preferences =	context.getSharedPreferences(SkyEngCalc_Value.preferences_name, 
				Context.MODE_MULTI_PROCESS );
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SkyEngCalc_Value.prefKey_InputBuf, mInputBufString);
		// commit writes synchronously and blocks the calling thread until the value is stored.
		editor.commit();	
    }
    
    public static String getOutputData(Context context){
    	SharedPreferences preferences = 
			context.getSharedPreferences( SkyEngCalc_Value.preferences_name, Context.MODE_MULTI_PROCESS );
    	
    	return preferences.getString(SkyEngCalc_Value.prefKey_OutputBuf, "");
    }
    
    public static void setOutputData(Context context, String mOutputBufString){
    	SharedPreferences preferences =	context.getSharedPreferences(SkyEngCalc_Value.preferences_name, 
				Context.MODE_MULTI_PROCESS );
    	SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SkyEngCalc_Value.prefKey_OutputBuf, mOutputBufString);
		editor.commit();
    }
}
