/*
 * Evaluates calculator expression strings to result strings, and rewrites each number in such a
 * string through PCalcUtil.getHexToDec or getDecToHex. resultCalculation first resets the shared
 * stack, queue and division flag with op_Init. It then rewrites leading or bracketed minus signs
 * and π, and turns the infix tokens into postfix order in queue with a shunting-yard pass over
 * stack. calculation reuses the emptied stack as an operand stack, applying binary operators with
 * BigDecimal and one-operand functions through expCalculation. Exceptions thrown inside
 * calculation come back as the string Error; other outcomes are the strings OverNum or ∞.
 */
package com.almero.app.aotcalculator.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class SkyEngCalc_Calculation {
	StringTokenizer token;
	String token_main;
	char token_FirstChar;
	/**
	 * Holds operators during conversion and operands during calculation; both passes work on the
	 * last element as the top.
	 */
	LinkedList<String> stack;
	/**
	 * Postfix output of the conversion, consumed from the front by calculation.
	 */
	LinkedList<String> queue;
	char operator;
	/**
	 * Set false only when a nonzero value is divided by zero; resultCalculation then reports ∞.
	 */
	boolean isDivided;

	/**
	 * Shared helper for number classification, conversion and zero trimming.
	 */
	SkyEngCalc_Util PCalcUtil = new SkyEngCalc_Util();

	/**
	 * Must run before each evaluation, since conversion and calculation read and leave state in
	 * these fields.
	 */
	public void op_Init(){
		stack = new LinkedList<String>();
		queue = new LinkedList<String>();

		isDivided = true;
	}

	/**
	 * Makes a minus that opens the string or follows '(' binary by inserting a 0 before it, so
	 * "-3+(-2)" becomes "0-3+(0-2)"; any other minus is copied as is. The tokenizer returns '('
	 * and '-' as tokens of their own, so only the previous token has to be remembered. An empty
	 * string makes the first nextToken throw NoSuchElementException.
	 */
	public String convertMinusVal(String CalcStr){

		String mTempString = CalcStr;

		StringBuffer mTempBufStrBuf = new StringBuffer();
		StringTokenizer mToken = new StringTokenizer(mTempString, "(-",true);
		String mTempCurString = mToken.nextToken();

		int mStringLen = 0;

		if(mTempCurString.equals("-")){

			mTempBufStrBuf.append("0-");
		}
		else if(mTempCurString.equals("(")){

			mTempBufStrBuf.append(mTempCurString);
		}
		else{
			//빈 문자열이 아닌것만.
			mStringLen = mTempCurString.length();
			if(mStringLen >0 ){
				mTempBufStrBuf.append(mTempCurString);
			}
		}


		while(mToken.hasMoreTokens() == true){


			String mTempNextString = mToken.nextToken();

			if(mTempCurString.equals("(")){
				if(mTempNextString.equals("-")){
					mTempBufStrBuf.append("0-");
				}
				else{
					mTempBufStrBuf.append(mTempNextString);
				}
			}
			else{
				mTempBufStrBuf.append(mTempNextString);
			}

			mTempCurString = mTempNextString;

		}

		return mTempBufStrBuf.toString();
	}




	/**
	 * Replaces each π with the text SkyEngCalc_Value.STRING_PI_NUM and copies every other token
	 * unchanged.
	 */
	public String convertPIVal(String Str){

		String mTempString = Str;
		StringBuffer mTempBufStrBuf = new StringBuffer();
		StringTokenizer mToken = new StringTokenizer(mTempString, "π",true);
		String mTempCurString = "";


		while(mToken.hasMoreTokens() == true){

			mTempCurString = mToken.nextToken();

			if(mTempCurString.equals("π")){
				mTempBufStrBuf.append(SkyEngCalc_Value.STRING_PI_NUM);
			}
			else{
				mTempBufStrBuf.append(mTempCurString);
			}
		}

		return mTempBufStrBuf.toString();

	}


	/**
	 * Splits on operators and brackets, which are kept as tokens, and passes only tokens that
	 * PCalcUtil classes as numbers to getHexToDec, copying operators and brackets as they are.
	 */
	public String convertHexToDecInputString(String Str){

		String mTempString = Str;

		StringBuffer mTempBufStrBuf = new StringBuffer();
		StringTokenizer mToken = new StringTokenizer(mTempString, "()+-×÷^",true);
		String mTempCurString = "";


		while(mToken.hasMoreTokens() == true){

			mTempCurString = mToken.nextToken();

			// Only number tokens are converted; the first "Error" from a conversion aborts the whole
			// string.
			if(PCalcUtil.getLastStringType(mTempCurString) == SkyEngCalc_Value.TYPE_NUM || PCalcUtil.getLastStringType(mTempCurString) == SkyEngCalc_Value.TYPE_EXPNUM){
				String mChangeNum = PCalcUtil.getHexToDec(mTempCurString);

				if(mChangeNum.equals("Error")){
					return mChangeNum;
				}
				else{
					mTempBufStrBuf.append(mChangeNum);
				}
			}
			else{
				mTempBufStrBuf.append(mTempCurString);
			}
		}

		return mTempBufStrBuf.toString();
	}





	/**
	 * Mirrors convertHexToDecInputString with getDecToHex, returning Error as soon as any number
	 * fails to convert.
	 */
	public String convertDecToHexInputString(String Str){

		String mTempString = Str;
		StringBuffer mTempBufStrBuf = new StringBuffer();
		StringTokenizer mToken = new StringTokenizer(mTempString, "()+-×÷^",true);
		String mTempCurString;


		String mChangeNum;


		while(mToken.hasMoreTokens() == true){

			mTempCurString = mToken.nextToken();


			if(PCalcUtil.getLastStringType(mTempCurString) == SkyEngCalc_Value.TYPE_NUM || PCalcUtil.getLastStringType(mTempCurString) == SkyEngCalc_Value.TYPE_EXPNUM){




				mChangeNum = PCalcUtil.getDecToHex(mTempCurString);

				if(mChangeNum.equals("Error")){
					return mChangeNum;
				}
				else{
					mTempBufStrBuf.append(mChangeNum);
				}
			}
			else{
				mTempBufStrBuf.append(mTempCurString);
			}
		}


		return mTempBufStrBuf.toString();
	}

	/********
	 *  Method Name:resultCalculation(String CalcStr)
	 *  Description: This Method is calculate input data(CalcStr)
	 *  @Param String CalcStr : input data
	 *  @Return String resultString : Result
	 *********/
	public String resultCalculation(String CalcStr){

		op_Init(); //초기화

		CalcStr = convertMinusVal(CalcStr);
		CalcStr = convertPIVal(CalcStr);


		// Tokens starting with a digit are numbers; every other token, including function names
		// such as sin, is handled as an operator. For example, 2+3×4 leaves the queue as 2 3 4 ×
		// +.
		token = new StringTokenizer(CalcStr, "()+-×÷^",true);


		while(token.hasMoreTokens() == true){


			token_main = token.nextToken();
			token_FirstChar = token_main.charAt(0);

			if(token_FirstChar >= '0' && token_FirstChar <= '9'){

				queue.addLast(token_main);
			}
			else if(token_FirstChar == '(' ){

				stack.addLast(token_main);
			}
			else{

				//스택에 값이 들어있고 리젝트가 스택의 우선순위 값보다 작은 경우
				while( stack.isEmpty() == false && opRanking(token_FirstChar) <= opRanking(stackTop()) )
					queue.addLast( stack.removeLast() );


				// The loop above pops equal or higher ranks first, so equal ranks, ^ included,
				// group from the left, and '(' (rank 0) stops it. For ')', the operators down to
				// '(' go to the queue and the '(' is dropped. An unmatched ')' makes stackTop
				// throw NoSuchElementException here, before the try block.
				if(token_FirstChar == ')'){

					while(stackTop() != '(')
						queue.addLast( stack.removeLast() );

					stack.removeLast();
				}
				else {

					stack.addLast(token_main);
				}
			}

		}

		// Leftover operators go to the queue in pop order, completing the postfix form.
		while(stack.isEmpty() == false){

			queue.addLast( stack.removeLast() );
		}


		String resultString = "Error";		//Default Error to display!!

		//계산식 간간이 Exception 이 발생하여 예외처리함
		try{

			calculation();

		}catch(Exception e){

			return resultString;
		}


		// A nonzero number divided by zero pushes no result. ∞ is returned only if no later
		// operator needed that missing operand; otherwise the empty stack throws and Error is
		// returned above.
		if(isDivided == false)
			resultString = "∞";
		else
			resultString = String.valueOf(stackLast());		//Display Result


		return resultString;
	}


	/********
	 *  Method Name: calculation()
	 *  Description: This Method is calculate Queue Data
	 *********/
	public void calculation(){

		// Numbers move from the queue to the operand stack, and each operator pops its operands
		// and pushes its result. For 2 3 4 × + the stack goes 2,3,4 then 2,12 then 14.
		while(queue.isEmpty() == false){

			operator = queueTop();

			if(queueTop() >= '0' && queueTop() <= '9'){
				stack.addLast( queue.removeFirst() );

			}
			else{
					switch (operator){

						case '+':
							BigDecimal mBDValue1 = null;
							BigDecimal mBDValue2 = null;
							BigDecimal mBDResult = null;

							// The first pop is the right operand, so the result is second pop +
							// first pop; -, ÷ and ^ use the same order. A non-numeric entry such
							// as Error or OverNum makes BigDecimal throw, and resultCalculation
							// returns Error.
							mBDValue1 = new BigDecimal( stackLast() );						//BigDecimal정밀한 계산 처리를 위해
							mBDValue2 = new BigDecimal( stackLast() );

							mBDResult = mBDValue2.add(mBDValue1);							//Add

							stack.addLast(String.valueOf(mBDResult));
							break;

						case '-':
							BigDecimal mBDValue1Sub = null;
							BigDecimal mBDValue2Sub = null;
							BigDecimal mBDResultSub = null;

							mBDValue1Sub = new BigDecimal( stackLast() );
							mBDValue2Sub = new BigDecimal( stackLast() );

							mBDResultSub = mBDValue2Sub.subtract(mBDValue1Sub);			//Minus

							stack.addLast(String.valueOf(mBDResultSub));
							break;

						case '^':
							BigDecimal mBDValue1Pow = null;
							BigDecimal mBDValue2Pow = null;

							mBDValue1Pow = new BigDecimal( stackLast() );
							mBDValue2Pow = new BigDecimal( stackLast() );

							// Power is computed in double, so 2^3 pushes 8.0 and precision beyond
							// double is lost.
							double mValPow1 = Double.valueOf( mBDValue1Pow.toString() );
							double mValPow2 = Double.valueOf( mBDValue2Pow.toString() );
							double mValResultPow = Math.pow(mValPow2, mValPow1);			//Power

							//결과가 Infinity 이면 숫자 범위 초과로 처리
							if(!String.valueOf(mValResultPow).equals("Infinity")){
								BigDecimal mBDResultPow = new BigDecimal( String.valueOf(mValResultPow) );
								stack.addLast(String.valueOf(mBDResultPow));
							}
							else{
								stack.addLast("OverNum");
							}
							break;

						case '×':

							BigDecimal mBDValue1Mul = null;
							BigDecimal mBDValue2Mul = null;
							BigDecimal mBDResultMul = null;

							mBDValue1Mul = new BigDecimal( stackLast() );
							mBDValue2Mul = new BigDecimal( stackLast() );

							mBDResultMul = mBDValue2Mul.multiply(mBDValue1Mul);			//Multi

							stack.addLast(String.valueOf(mBDResultMul));
							break;

						case '÷':

							BigDecimal mBDValue1Di = null;
							BigDecimal mBDValue2Di = null;
							BigDecimal mBDResultDi = null;

							mBDValue1Di = new BigDecimal( stackLast() );
							mBDValue2Di = new BigDecimal( stackLast() );

							//0 ÷ 0 은 Error, 숫자 ÷ 0 은 ∞ 로 처리
							if(mBDValue1Di.signum() == 0){

								if(mBDValue2Di.signum() == 0){

									stack.addLast("Error");
								}
								else{

									// Nothing is pushed here, leaving the stack one operand short.
									isDivided = false;
								}
							}
							else{
								// Quotients keep 300 decimal places rounded toward negative
								// infinity, so 1÷3 gives 0. followed by 300 threes; toPlainString
								// avoids exponent form.
								mBDResultDi = mBDValue2Di.divide(mBDValue1Di,300,RoundingMode.FLOOR);	// ÷ 처리
								stack.addLast(mBDResultDi.toPlainString());
							}
							break;

						//기타 수식 연산
						default:

							// One-operand functions pop a single value, and the full function name
							// is read from the queue because operator holds only its first
							// character.
							BigDecimal mBDValue1Ex = null;

							mBDValue1Ex = new BigDecimal( stackLast() );

							String strOperator = queue.getFirst();
							String mResString = expCalculation(strOperator , mBDValue1Ex);	//expCalculation 에서 연산처리

							stack.addLast(mResString);

							// Returning here leaves OverNum on top of the stack and the rest of
							// the queue unprocessed, so OverNum becomes the returned result.
							if(mResString.equals("OverNum") ){	//계산 결과가 숫자 범위를 넘겼을때 더 이상 계산 중지
								return;
							}
							break;
						}

						// The operator is removed only after the switch so the default case can
						// still read it with queue.getFirst.
						queue.removeFirst();		//연산자 삭제
			}

		}



	}

	/********
	 *  MEthod Name: expCalculation(String mOp , BigDecimal mVal
	 *  Description: 기타 수식 연산 처리
	 *  @Param String mOp : String mVal
	 *  @Return String mResult : Result
	 *********/
	public String expCalculation(String mOp , BigDecimal mVal){



		// sin, cos and tan take degrees, ex is e raised to the value, and ln and log are natural
		// and base-10 logarithms. SQUARE and CUBE stay exact in BigDecimal. An unrecognised name
		// returns the empty string, which fails to parse if a later operator uses it.
		String mResult = "";


		if(mOp.equals("sin") == true ){

			mResult = String.valueOf( Math.sin(Math.toRadians(Double.valueOf( String.valueOf( mVal)) ) ) );
		}
		else if(mOp.equals("cos") == true ){

			mResult = String.valueOf( Math.cos(Math.toRadians(Double.valueOf( String.valueOf( mVal)) ) ) );
		}
		else if(mOp.equals("tan") == true ){

			mResult = String.valueOf( Math.tan(Math.toRadians(Double.valueOf( String.valueOf( mVal)) ) ) );
		}
		else if(mOp.equals("ex") == true ){

			double mDVal = Double.valueOf( String.valueOf( mVal));
			// Inputs above SkyEngCalc_Value.INPUT_FUNC_MAX_VAL give OverNum instead of a double
			// result.
			if(mDVal <= SkyEngCalc_Value.INPUT_FUNC_MAX_VAL){
				mResult = String.valueOf( Math.exp(mDVal) );
			}
			else{
				mResult = "OverNum";
			}
		}
		else if(mOp.equals("ln") == true ){
			// ln and log give "Error" for zero and for negative input, √ for negative input.
			if(Double.valueOf( String.valueOf( mVal)) > 0){

				mResult = String.valueOf( Math.log(Double.valueOf( String.valueOf( mVal))) );
			}
			else{
				mResult = "Error";
			}
		}
		else if(mOp.equals("log") == true ){

			if(Double.valueOf( String.valueOf( mVal)) > 0){

				mResult = String.valueOf( Math.log10(Double.valueOf( String.valueOf( mVal))) );
			}
			else{
				mResult = "Error";
			}
		}
		else if(mOp.equals("√") == true ){

			if(Double.valueOf( String.valueOf( mVal)) >= 0){

				mResult = String.valueOf( Math.sqrt(Double.valueOf( String.valueOf( mVal))) );
			}
			else{
				mResult = "Error";
			}
		}
		else if(mOp.equals("!") == true ){

			// A value that does not parse as an int after delStrZero makes Integer.valueOf throw
			// NumberFormatException, which resultCalculation turns into Error.
			int mCnt = Integer.valueOf(PCalcUtil.delStrZero(String.valueOf( mVal )) );

			if(mCnt < 0){

				mResult = "Error";
			}
			else{

				if (mCnt <= SkyEngCalc_Value.INPUT_FUNC_MAX_VAL){

					BigDecimal mVal1 = new BigDecimal("1");
					BigDecimal mVal2;

					// Builds the exact product 1×2×…×n, so 5 gives 120, while 0 skips the loop and
					// gives 1.
					for(int mIndex = 1; mIndex <= mCnt; mIndex++){

						mVal2 = new BigDecimal( String.valueOf(mIndex) );
						mVal1 = mVal1.multiply( mVal2 );
					}

					mResult = String.valueOf(mVal1);
				}
				else{

					mResult = "OverNum";				//factorial 연산 u결과 값이 더 이상 숫자 연산이 안되는값 처리..
				}
			}
		}
		else if(mOp.equals("SQUARE") == true ){

			BigDecimal mResult1 = mVal.multiply( mVal );
			mResult = String.valueOf(mResult1);
		}
		else if(mOp.equals("CUBE") == true ){
			BigDecimal mResult2 = mVal.multiply( mVal );
			mResult2 = mResult2.multiply( mVal );
			mResult = String.valueOf( mResult2);
		}

		return mResult;
	}


	/**
	 * '(' ranks lowest so it blocks popping, + and - rank 1, × and ÷ rank 2, and anything else,
	 * such as ^, ')' or a function name, ranks 3.
	 */
	public int opRanking(char cOperator){

		int ranking;

		if(cOperator == '+' || cOperator == '-')	ranking = 1;
		else if(cOperator == '×' || cOperator == '÷')	ranking = 2;
		else if(cOperator == '(')	ranking = 0;
		else ranking = 3;

		return ranking;
	}

	/**
	 * stackTop and queueTop look only at the first character and throw NoSuchElementException on
	 * an empty list.
	 */
	public char stackTop(){
		return stack.getLast().charAt(0);
	}
	public char queueTop(){
		return queue.getFirst().charAt(0);
	}
	/**
	 * Pops and returns the top; every operand read goes through here, so an empty stack throws
	 * NoSuchElementException.
	 */
	public String stackLast(){
		String mString = stack.getLast();
		stack.removeLast();
		return mString;
	}

	/**
	 * Uses Java's default double text, so 0.5 gives 0.5 and 1e20 gives 1.0E20.
	 */
	public String double_string(double value){
		String mString = value + "";
		return mString;
	}
}
