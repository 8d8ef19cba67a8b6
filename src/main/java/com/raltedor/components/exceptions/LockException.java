package com.raltedor.components.exceptions;

public class LockException extends Exception
{
	public LockException(String message)
	{
		super(message);
	}
}
