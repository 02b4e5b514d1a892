/**
 * <p>블록 패딩시 나는 에러를 처리하기 위한 클래스이다.</p>
 **/
public final class PaddingException extends CryptoException
{
		 /**
		 * 기본생성자이다.
		 **/
		public PaddingException()
		{
				super();
		}
	
		/**
		 * public 생성자이다.
		 * @param str 메세지
		 **/
		public PaddingException(String str)
		{
				super(str);
		}
}
