/**
 * Holder for one server result, filled by PlayerForm.processXMLContent. Strings start null and
 * codigo 0.
 */
public class Contenido {

    private String descShort;
    private String descLong;
    private String url;
    private String urlImagen;
    /**
     * PlayerForm sets this to "Valid" or "Invalid" and calls equals on it, so it must not be null
     * when updateForm runs.
     */
    private String estado;
    private int codigo;
    /**
     * Metodos para obtener respectivamente los atributos de estado, descripción corta, descripción larga, código, 
     * url y url de imagen.
     * @return valor del atributo 
     */
    
    public String getEstado() {
        return estado;
    }

    public String getDescShort() {
        return descShort;
    }

    public String getDescLong() {
        return descLong;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getUrl() {
        return url;
    }
    public String getUrlImagen() {
        return urlImagen;
    }
    
    
    /**
     * Metodos para modificar respectivamente los atributos estado, descripción corta, descripción larga, código, 
     * url y url de imagen.
     * @param asigna el valor recibido para modificar el atributo
     */
    public void setEstado(String estado) {
        this.estado = estado;
    }
    public void setDescShort(String descShort) {
        this.descShort = descShort;
    }
    public void setDescLong(String descLong) {
        this.descLong = descLong;
    }
    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setUrlImagen(String urlImagen) {
        this.urlImagen = urlImagen;
    }
}
