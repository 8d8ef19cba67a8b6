package com.raltedor.components.exceptions;

public class NetworkException extends Exception
{
	public NetworkException(String message)
	{
		super(message);
	}
}
