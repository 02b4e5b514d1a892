public final class BlockPadding
{
	/**
	 * 사용되지 않은 영역을 패딩 문자(남은 바이트수)로 채움
	 * @param input 입력값, output에 쓰일 배열
	 * @param lengthOfUsedBytes 사용한 바이트수
	 * @return 패딩 값
	 */
	public final int padBlock(byte[] input, int lengthOfUsedBytes)
	{
		// Every unused byte gets the pad count, so 5 used in an 8-byte block gives three bytes of
		// 3; a full block adds nothing and returns 0.
		byte paddingCharacter = (byte)(input.length - lengthOfUsedBytes);

		for (;lengthOfUsedBytes < input.length; lengthOfUsedBytes++)
			input[lengthOfUsedBytes] = paddingCharacter;

		return paddingCharacter;
	}

	/**
	 * 패딩으로 채워진 바이트수를 얻음
	 * @param input 입력값
	 * @return 채워진 바이트수
	 * @exception PaddingException
	 */
	public final int unpadBlock(byte[] input)
		throws PaddingException
	{
		// Last byte read unsigned as the pad count; every counted byte must equal it, else
		// PaddingException.
		int count = input[input.length - 1] & 0xff;

		// A count of 0 passes and returns 0.
		if (count > input.length)
		{
			throw new PaddingException("pad block corrupted");
		}

		for (int i = 1; i <= count; i++)
		{
			if (input[input.length - i] != count)
			{
				throw new PaddingException("pad block corrupted");
			}
		}

		return count;
	}
}
