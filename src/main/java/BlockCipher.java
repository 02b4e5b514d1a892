/**
 * Block cipher that is set up by init and then handles one block per processBlock call.
 */
public interface BlockCipher
{
	/**
	 * 블록 암호를 초기화한다.
	 * @param onoff	동작 상태 -- true:암호화모드, false:복호화모드
 	 * @param param	계산에 필요한 파라미터
	 * @exception IllegalArgumentException	param이 잘못되었다.
	 */
	public void init(boolean onoff, Parameters param)
		throws IllegalArgumentException;

 	/**
	 * 사용하는 알고리즘 이름을 얻는다.
	 * @return 알고리즘 이름
 	 */
	public String getAlgorithmName();

	/**
	 * 블록 사이즈를 얻는다.
	 * @return 블록 사이즈
	 */
	public int getBlockSize();


	/**
	 * 암호 실행
	 * @param input 입력값
 	 * @param inOff 입력 오프셋값
 	 * @param out 출력값
	 * @param outOff 출력 오프셋값
	 * @return 처리된 바이트수
  	 * @exception CryptoException
 	 * @exception IllegalStateException
 	 */
	public int processBlock(byte[] input, int inOff, byte[] out, int outOff)
		throws CryptoException, IllegalStateException;

	/**
	 * 현재 클래스의 모든 파라미터를 초기상태로 한다.
	 */
	public void reset();
}
