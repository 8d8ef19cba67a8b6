package com.raltedor.components.exceptions;

public class DatabaseException extends Exception
{
	public DatabaseException(String message)
	{
		super(message);
	}
}
