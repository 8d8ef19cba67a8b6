package com.raltedor.components.exceptions;

public class NetworkEmptyException extends NetworkException
{
	public NetworkEmptyException(String message)
	{
		super(message);
	}
}
