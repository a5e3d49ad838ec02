import com.google.gson.*; import com.google.gson.reflect.TypeToken; import app.books.*; import java.net.*; import java.io.*; import java.util.*;
public class G {
  static String get(String u, String auth) throws Exception { HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection(); if(auth!=null)c.setRequestProperty("Authorization","Basic "+auth); return new String(c.getInputStream().readAllBytes(),"UTF-8"); }
  public static void main(String[] a) throws Exception {
    Gson g = new GsonBuilder().registerTypeAdapter(CatalogItem.class, (JsonDeserializer<CatalogItem>) (json, t, ctx) -> {
      JsonElement tp = json.getAsJsonObject().get("typePath"); String s = tp==null?null:tp.getAsString();
      return ctx.deserialize(json, "brands".equals(s)?Brand.class:"series".equals(s)?Series.class:"volumes".equals(s)?Volume.class:Book.class); }).create();
    String B="http://127.0.0.1:18080/", A=Base64.getEncoder().encodeToString("reader.one@example.com:harbor-light-1".getBytes());
    List<Brand> brands = g.fromJson(get(B+"api/v5/brands/?depth=3",null), new TypeToken<List<Brand>>(){}.getType());
    Brand b0 = brands.get(0); System.out.println(b0.toContentValues()); Series s0=b0.getSeries().get(0); System.out.println(s0.toContentValues());
    Volume v0 = s0.getVolumes().get(0); System.out.println(v0.toContentValues()); Book k=v0.getBooks().get(0); System.out.println(k.toContentValues(false)); System.out.println(k.getCreatorValues());
    List<Brand> coll = g.fromJson(get(B+"api/v5/collection/brands/?depth=3",A), new TypeToken<List<Brand>>(){}.getType()); System.out.println(coll.get(0).toContentValues());
    Book man = g.fromJson(get(B+"api/v5/bookmanifest/0c000000-0000-4000-8000-000000000007",null), Book.class); System.out.println(man.toContentValues(true)+" rtl="+man.isRtl()+" pub="+man.getPublisher());
    List<UserBookDetails> d = g.fromJson(get(B+"api/v5/books/details/",A), new TypeToken<List<UserBookDetails>>(){}.getType()); System.out.println(d.get(0).toContentValues());
    UserSettings us = g.fromJson(get(B+"frankie/client_settings.json",null), UserSettings.class); System.out.println(us.getCatalogUrl()+" "+us.getFeaturedUrl());
    List<CatalogItem> hits = g.fromJson(get(B+"api/v5/search/books/0b000000-0000-4000-8000-000000000002/crane",null), new TypeToken<List<CatalogItem>>(){}.getType()); System.out.println(hits.get(0).getClass()+" "+hits.get(0).getChildren());
    List<CatalogItem> hits2 = g.fromJson(get(B+"api/v5/search/series/a",null), new TypeToken<List<CatalogItem>>(){}.getType()); for (CatalogItem c: hits2) System.out.println(c.getClass().getSimpleName()+" "+c.getName());
  }}
