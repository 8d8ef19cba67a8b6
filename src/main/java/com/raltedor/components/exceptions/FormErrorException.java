package com.raltedor.components.exceptions;

public class FormErrorException extends Exception
{
	public FormErrorException(String message)
	{
		super(message);
	}
}
