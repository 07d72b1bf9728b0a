package com.eltatec.data;

// Pseudo avec des attributs ajoutés
public class UsernameWithAttr
{
	public String sPseudo;
	public String sAttributes;
}
