/**
 * <p><b>CryptoException</b>은 Cipher 동작 시 일어나는 예외를 처리하기 위한 클래스이다.</p>
 **/
public class CryptoException extends GameException
{
        /**
         * 기본 생성자이다.
         **/
        public CryptoException()
        {
                super();
        }

        /**
         * 생성자이다.
         *
         * @param s 예외 정보를 저장하고 있는 스트링
         **/
        public CryptoException(String s)
        {
                super(s);
        }
}
