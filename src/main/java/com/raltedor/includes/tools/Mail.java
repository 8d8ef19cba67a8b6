package com.raltedor.includes.tools;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.documents.DocumentsDb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Mail
{
	String receiver = "", subject = "", content = "";
	Intent emailIntent = new Intent();
	
	/**
	 * Définie le receveur
	 */
	public void setTo(String recever)
	{
		this.receiver = recever;
	}
	
	/**
	 * Ajoute du contenu
	 */
	@SuppressWarnings("deprecation")
	public void addContent(String to_add,Boolean html)
	{
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Boolean.FALSE.equals(html) ? to_add : Html.fromHtml(to_add));
	}
	
	/**
	 * Ajoute les documents a attacher
	 * @param docs Ids des documents
	 */
	public void setAttachFile(List<Integer> docs)
	{
		if(docs != null && docs.size() > 0)
		{
			if(docs.size() > 1)
			{   /* Pluseirs fichiers -> multiple */
				emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("*/*");
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for(Integer doc_id : docs) uris.add(Uri.fromFile(new File(DocumentsDb.getInstance().docPath(doc_id))));
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
			}
			else
			{   /* un seul fichier -> simple */
				emailIntent.setAction(Intent.ACTION_SEND);
				emailIntent.setType("*/*");
				File file = new File(DocumentsDb.getInstance().docPath(docs.get(0)));
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
		}
		else
		{   /* Aucun fichier */
			emailIntent.setAction(Intent.ACTION_SENDTO);
		}
	}

	public void setSubject(String object)
	{
		this.subject = object;
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, object);
	}
	
	/**
	 * Envois l'email
	 */
	public void send()
	{
		// SENDTO addresses through the mailto URI. SEND and SEND_MULTIPLE ignore the URI, so the receiver
		// goes in EXTRA_EMAIL.
		if(emailIntent.getAction().equals(Intent.ACTION_SENDTO))
		{
			emailIntent.setData(Uri.parse("mailto:" + receiver));
		}
		else // Email avec emailapp par default
		{
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {this.receiver});
		}
		// Request code 1 is the value returned to the main activity's onActivityResult.
		Const.main_activity.startActivityForResult(Intent.createChooser(emailIntent,ToolsRes.getString(R.string.action_send_email)), 1);
	}
}
